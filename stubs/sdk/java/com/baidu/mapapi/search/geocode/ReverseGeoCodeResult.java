/*
 * Stand-in for the Baidu map search SDK: the address found for a point. When nothing is known about
 * the point, the address parts and the business circle are empty strings (never null objects, since
 * the app reads them without checks) and the location is the point asked about.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeResult {

	public static class AddressComponent {
		public final String province;
		public final String city;
		public final String district;
		public final String street;
		public final String streetNumber;

		AddressComponent(String province, String city, String district, String street, String streetNumber) {
			this.province = province;
			this.city = city;
			this.district = district;
			this.street = street;
			this.streetNumber = streetNumber;
		}
	}

	private final AddressComponent addressDetail;
	private final LatLng location;

	ReverseGeoCodeResult(AddressComponent addressDetail, LatLng location) {
		this.addressDetail = addressDetail;
		this.location = location;
	}

	public AddressComponent getAddressDetail() {
		return addressDetail;
	}

	/** No business-circle data is known: empty. */
	public String getBusinessCircle() {
		return "";
	}

	public LatLng getLocation() {
		return location;
	}
}
