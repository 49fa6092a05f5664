/*
 * Stand-in for the Umeng push SDK: a pushed message; custom is its custom (pass-through) text.
 */
package com.umeng.message.entity;

public class UMessage {
	public String custom;
}
