/*
 * Stand-in for the Baidu map SDK: a marker on the map.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * Position, icon and draggable flag stay fixed here; the Baidu SDK's Marker has setters for them.
 */
public class Marker extends Overlay {
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final boolean draggable;

	Marker(BaiduMap map, LatLng position, BitmapDescriptor icon, boolean draggable) {
		super(map);
		this.position = position;
		this.icon = icon;
		this.draggable = draggable;
	}

	public LatLng getPosition() {
		return position;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isDraggable() {
		return draggable;
	}
}
