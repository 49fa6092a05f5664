// Stand-in for the RongCloud IM SDK: names a message content type on the wire.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
	/** Object name, e.g. "RC:TxtMsg". */
	String value();

	/** Storage flags of the SDK (0 none, 1 persisted, 3 persisted and counted); the stand-in stores every message. */
	int flag();
}
