/*
 * Stand-in for the Baidu map SDK: the description of something to draw on the map.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	abstract Overlay createOverlay(BaiduMap map);
}
