/*
 * Stand-in for the Baidu location SDK: one fix, made by LocationClient from LocationSetting.
 * A set point gives a network fix (TypeNetWorkLocation) whose address string joins the address parts
 * (country to street number). No point gives TypeCriteriaException with the SDK's "no value" coordinates (4.9E-324)
 * and no address.
 */
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkException = 63;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeNetWorkLocation = 161;
	public static final int TypeServerError = 167;

	private final String time;
	private final int locType;
	private final double latitude;
	private final double longitude;
	private final String cityCode;
	private final String addrStr;
	private final Address address;

	private BDLocation(int locType, double latitude, double longitude, String cityCode, String addrStr, Address address) {
		this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.cityCode = cityCode;
		this.addrStr = addrStr;
		this.address = address;
	}

	/**
	 * A fix as the location setting gives it now.
	 */
	static BDLocation fromSetting() {
		if (!LocationSetting.isSet()) {
			return new BDLocation(TypeCriteriaException, Double.MIN_VALUE, Double.MIN_VALUE, null, null, new Address(null, null, null, null));
		}
		StringBuilder addr = new StringBuilder();
		for (String part : new String[] { "country", "province", "city", "district", "street", "streetNumber" }) {
			addr.append(LocationSetting.get(part));
		}
		Address address = new Address(LocationSetting.get("country"), LocationSetting.get("province"), LocationSetting.get("city"), LocationSetting.get("district"));
		return new BDLocation(TypeNetWorkLocation, LocationSetting.latitude(), LocationSetting.longitude(), LocationSetting.get("cityCode"), addr.toString(), address);
	}

	public String getTime() {
		return time;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** No accuracy estimate is known: 0. */
	public float getRadius() {
		return 0f;
	}

	public String getCity() {
		return address.city;
	}

	public String getCityCode() {
		return cityCode;
	}

	/** GPS-only values; a network fix has none: 0. */
	public float getSpeed() {
		return 0f;
	}

	public int getSatelliteNumber() {
		return 0;
	}

	public double getAltitude() {
		return 0d;
	}

	public float getDirection() {
		return 0f;
	}

	public String getAddrStr() {
		return addrStr;
	}

	/** Carrier unknown (the SDK's 0). */
	public int getOperators() {
		return 0;
	}

	/** No place description is known. */
	public String getLocationDescribe() {
		return null;
	}

	/** No points of interest are known: an empty list. */
	public List<Object> getPoiList() {
		return new ArrayList<Object>();
	}

	public Address getAddress() {
		return address;
	}
}
