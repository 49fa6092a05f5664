package com.priderel.app.infox.im;

import com.priderel.app.infox.Const;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

/**
 * Attaches Const.IM_EXTRA (what the chat is about, set by the screen that opened it) to each
 * outgoing text, voice or image message, where the receiver reads it back with getExtra().
 */
public class SendMessageListener implements RongIM.OnSendMessageListener {

	@Override
	public Message onSend(Message message) {
		MessageContent content = message.getContent();
		if (content instanceof TextMessage) {
			((TextMessage) content).setExtra(Const.IM_EXTRA);
		} else if (content instanceof VoiceMessage) {
			((VoiceMessage) content).setExtra(Const.IM_EXTRA);
		} else if (content instanceof ImageMessage) {
			((ImageMessage) content).setExtra(Const.IM_EXTRA);
		}
		return message;
	}

	@Override
	public boolean onSent(Message message, RongIM.SentMessageErrorCode code) {
		return false;
	}
}
