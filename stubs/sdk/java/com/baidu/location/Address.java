/*
 * Stand-in for the Baidu location SDK: the address parts of a fix (see LocationSetting).
 */
package com.baidu.location;

public class Address {
	public final String country;
	public final String province;
	public final String city;
	public final String district;

	Address(String country, String province, String city, String district) {
		this.country = country;
		this.province = province;
		this.city = city;
		this.district = district;
	}
}
