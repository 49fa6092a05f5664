// Stand-in for the RongCloud IM SDK: one message of a conversation, as the local store keeps it.
package io.rong.imlib.model;

import io.rong.imlib.MessageTag;

public class Message {
	private final Conversation.ConversationType conversationType;
	private final String targetId;
	private final MessageContent content;
	private final String objectName;
	private String senderUserId;
	private int messageId;
	private long receivedTime;

	private Message(String targetId, Conversation.ConversationType type, MessageContent content) {
		this.targetId = targetId;
		this.conversationType = type;
		this.content = content;
		MessageTag tag = content.getClass().getAnnotation(MessageTag.class);
		this.objectName = tag == null ? null : tag.value();
	}

	public static Message obtain(String targetId, Conversation.ConversationType type, MessageContent content) {
		return new Message(targetId, type, content);
	}

	/** Local extra of the SDK's store; the stand-in's store keeps none. */
	public String getExtra() {
		return null;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public String getObjectName() {
		return objectName;
	}

	public long getReceivedTime() {
		return receivedTime;
	}

	public void setReceivedTime(long receivedTime) {
		this.receivedTime = receivedTime;
	}

	public String getSenderUserId() {
		return senderUserId;
	}

	public void setSenderUserId(String senderUserId) {
		this.senderUserId = senderUserId;
	}

	public String getTargetId() {
		return targetId;
	}

	public Conversation.ConversationType getConversationType() {
		return conversationType;
	}

	public MessageContent getContent() {
		return content;
	}
}
