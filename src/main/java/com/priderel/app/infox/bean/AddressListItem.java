/*
 * Plain holder of a region's display name and code, filled through setters after the no-argument
 * constructor.
 */
package com.priderel.app.infox.bean;

/**
 * 地区列表项；pcode 是该地区的 uuid，即下一级的 parentid。
 */
public class AddressListItem {
	private String name;
	private String pcode;

	public AddressListItem() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPcode() {
		return pcode;
	}

	public void setPcode(String pcode) {
		this.pcode = pcode;
	}
}
