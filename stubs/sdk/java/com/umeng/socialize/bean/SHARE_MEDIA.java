/*
 * Stand-in for the Umeng share SDK (no registry serves it): the share targets the app offers.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, SMS, EMAIL, WEIXIN, WEIXIN_CIRCLE, QQ
}
