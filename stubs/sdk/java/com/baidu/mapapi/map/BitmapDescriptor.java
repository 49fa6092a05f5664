/*
 * Stand-in for the Baidu map SDK: an icon for the map, here the drawable id it was made from.
 */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
