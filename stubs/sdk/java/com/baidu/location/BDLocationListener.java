/*
 * Stand-in for the Baidu location SDK: receives each fix of a LocationClient on the main looper.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
