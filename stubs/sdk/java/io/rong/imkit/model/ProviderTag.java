// Stand-in for the RongCloud IM SDK: ties a message template to the content type it renders.
package io.rong.imkit.model;

import io.rong.imlib.model.MessageContent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProviderTag {
	Class<? extends MessageContent> messageContent();

	/** Whether the sender is shown with the row (the stand-in shows the sender's name, it has no portraits). */
	boolean showPortrait() default true;

	/** Whether the row is centred instead of placed on the sender's side. */
	boolean centerInHorizontal() default false;
}
