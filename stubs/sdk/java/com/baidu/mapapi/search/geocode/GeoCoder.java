/*
 * Stand-in for the Baidu map search SDK. It knows one address: the one that the location setting
 * (com.baidu.location.LocationSetting, system properties location.*) gives for its point. A reverse
 * geocode of that point (within 1e-6 degrees) answers those address parts (unset parts read as "");
 * any other point is "not found" (all parts ""). The answer is posted to the main looper, so a listener
 * set right after reverseGeoCode still receives it.
 */
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.location.LocationSetting;
import com.baidu.mapapi.model.LatLng;

public class GeoCoder {
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		final LatLng point = option.location;
		final ReverseGeoCodeResult result;
		if (LocationSetting.isSet() && Math.abs(point.latitude - LocationSetting.latitude()) < 1e-6 && Math.abs(point.longitude - LocationSetting.longitude()) < 1e-6) {
			result = new ReverseGeoCodeResult(new ReverseGeoCodeResult.AddressComponent(LocationSetting.get("province"), LocationSetting.get("city"), LocationSetting.get("district"),
					LocationSetting.get("street"), LocationSetting.get("streetNumber")),
					new LatLng(LocationSetting.latitude(), LocationSetting.longitude()));
		} else {
			result = new ReverseGeoCodeResult(new ReverseGeoCodeResult.AddressComponent("", "", "", "", ""), point);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
		return true;
	}
}
