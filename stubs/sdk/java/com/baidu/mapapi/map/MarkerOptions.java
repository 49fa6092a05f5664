/*
 * Stand-in for the Baidu map SDK: describes a marker (point, icon, draggable).
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
	private LatLng position;
	private BitmapDescriptor icon;
	private boolean draggable;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		this.draggable = draggable;
		return this;
	}

	@Override
	Overlay createOverlay(BaiduMap map) {
		// This stub makes a marker even when no position or icon was set; the Baidu SDK throws
		// when a marker is added without them.
		return new Marker(map, position, icon, draggable);
	}
}
