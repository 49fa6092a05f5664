// Stand-in for the RongCloud IM SDK: the message a conversation row is bound to.
package io.rong.imkit.model;

import io.rong.imlib.model.Message;

public class UIMessage {
	private final Message message;

	private UIMessage(Message message) {
		this.message = message;
	}

	public static UIMessage obtain(Message message) {
		return new UIMessage(message);
	}

	public Message getMessage() {
		return message;
	}
}
