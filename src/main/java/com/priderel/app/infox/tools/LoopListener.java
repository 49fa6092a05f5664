/*
 * Callback through which a LoopView reports the index it settled on.
 */
package com.priderel.app.infox.tools;

/**
 * 滚轮选中回调
 */
public interface LoopListener {
	void onItemSelect(int item);
}
