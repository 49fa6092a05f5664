/*
 * Receives the chat kit's callbacks for taps and long presses on portraits and messages, and for
 * link taps inside a conversation, and consumes none of them. It keeps no state, so a single
 * registered instance can serve every conversation.
 */
package com.priderel.app.infox.im;

import android.content.Context;
import android.view.View;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

/**
 * Conversation clicks: every method returns false, so the chat kit keeps its own handling.
 */
public class MyConversationBehaviorListener implements RongIM.ConversationBehaviorListener {

	@Override
	public boolean onUserPortraitClick(Context context, Conversation.ConversationType type, UserInfo user) {
		return false;
	}

	@Override
	public boolean onUserPortraitLongClick(Context context, Conversation.ConversationType type, UserInfo user) {
		return false;
	}

	@Override
	public boolean onMessageClick(Context context, View view, Message message) {
		return false;
	}

	@Override
	public boolean onMessageLongClick(Context context, View view, Message message) {
		return false;
	}

	@Override
	public boolean onMessageLinkClick(Context context, String link) {
		return false;
	}
}
