package com.priderel.app.infox.bean;

/**
 * 栏目。selected: 1 = one of the user's channels, 2 = another channel; sort, type and cancel are the
 * raw strings of the channel list.
 */
public class ChannelItem {
	private String id;
	private String name;
	private int orderId;
	private int selected;
	private String sort;
	private String type;
	private String cancel;

	public ChannelItem(String id, String name, int orderId, int selected, String sort, String type, String cancel) {
		this.id = id;
		this.name = name;
		this.orderId = orderId;
		this.selected = selected;
		this.sort = sort;
		this.type = type;
		this.cancel = cancel;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getOrderId() {
		return orderId;
	}

	public int getSelected() {
		return selected;
	}

	public String getSort() {
		return sort;
	}

	public String getType() {
		return type;
	}

	String getCancel() {
		return cancel;
	}
}
