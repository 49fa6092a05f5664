/*
 * Abstract serializable base for bean objects, with a fixed serialVersionUID.
 */
package com.priderel.app.common.base;

import java.io.Serializable;

/**
 * 抽象Bean对象，用于序列化等
 * 
 */
public abstract class AbstractBean implements Serializable {
	private static final long serialVersionUID = -2336283255860974476L;
}
