/*
 * Stand-in for the Baidu location SDK (no registry serves it); this class exists only in the stand-in.
 * It is the "where the device is" setting, read from JVM system properties each time a fix or a
 * reverse geocode is made:
 *   location.latitude, location.longitude   decimal degrees (bd09ll); a fix exists only when both are set
 *   location.country, location.province, location.city, location.district,
 *   location.street, location.streetNumber  address parts
 *   location.cityCode                       the city code the app sends as its Area header
 * Any of the text properties may be left out; it then reads as an empty string.
 * With both coordinates set, LocationClient reports a network fix (BDLocation.TypeNetWorkLocation, 161)
 * of this point and address, and GeoCoder answers this address for this point only. Without them,
 * LocationClient reports a failed fix (BDLocation.TypeCriteriaException, 62) and GeoCoder finds nothing.
 */
package com.baidu.location;

public final class LocationSetting {

	private LocationSetting() {
	}

	public static boolean isSet() {
		return get("latitude").length() > 0 && get("longitude").length() > 0;
	}

	public static double latitude() {
		return Double.parseDouble(get("latitude"));
	}

	public static double longitude() {
		return Double.parseDouble(get("longitude"));
	}

	/**
	 * @param name the property name without the "location." prefix, e.g. "city"
	 * @return the trimmed value, or "" when unset
	 */
	public static String get(String name) {
		return System.getProperty("location." + name, "").trim();
	}
}
