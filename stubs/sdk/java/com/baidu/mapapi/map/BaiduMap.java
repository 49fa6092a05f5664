/*
 * Stand-in for the Baidu map SDK: keeps the state the app sets on the map (my-location switch and
 * configuration, map status, markers, click listener). click(LatLng) stands for the user tapping
 * the map at a point; it must be called on the main thread.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	private boolean myLocationEnabled;
	private MyLocationConfiguration myLocationConfiguration;
	private MapStatus mapStatus;
	private OnMapClickListener onMapClickListener;
	final List<Marker> markers = new ArrayList<Marker>();

	BaiduMap() {
	}

	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		this.myLocationConfiguration = configuration;
	}

	public MyLocationConfiguration getLocationConfigeration() {
		return myLocationConfiguration;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		this.onMapClickListener = listener;
	}

	public void setMapStatus(MapStatusUpdate update) {
		this.mapStatus = update.mapStatus;
	}

	/**
	 * The status last set, or null before any.
	 */
	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay(this);
		if (overlay instanceof Marker) {
			markers.add((Marker) overlay);
		}
		return overlay;
	}

	/**
	 * Stand-in only: the markers on the map now, oldest first.
	 */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/**
	 * Stand-in only: the user taps the map at point.
	 */
	public void click(LatLng point) {
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(point);
		}
	}
}
