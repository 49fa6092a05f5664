/*
 * Abstract serializable base for kit objects, with a fixed serialVersionUID.
 */
package com.priderel.app.common.base;

import java.io.Serializable;

/**
 * 抽象Kit对象，用于序列化等
 * 
 */
public abstract class AbstractKit implements Serializable {
	private static final long serialVersionUID = 8568802485200824197L;
}
