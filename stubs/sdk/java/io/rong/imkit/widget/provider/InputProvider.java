// Stand-in for the RongCloud IM SDK: inputs of a conversation's input bar.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;

public abstract class InputProvider {
	private final RongContext context;
	private Fragment fragment;
	private Conversation.ConversationType conversationType;
	private String targetId;

	public InputProvider(RongContext context) {
		this.context = context;
	}

	public RongContext getContext() {
		return context;
	}

	/** One provider serves every conversation; the conversation fragment points it at its own conversation before use. */
	public void setCurrentConversation(Fragment fragment, Conversation.ConversationType type, String targetId) {
		this.fragment = fragment;
		this.conversationType = type;
		this.targetId = targetId;
	}

	/** Starts an activity whose result the conversation fragment hands back to onActivityResult. */
	protected void startActivityForResult(Intent intent, int requestCode) {
		fragment.startActivityForResult(intent, requestCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** Sends a content to the current conversation. */
	protected void publish(MessageContent content) {
		RongIM.getInstance().sendMessage(conversationType, targetId, content);
	}

	/** An entry of the input bar's extension row. */
	public static abstract class ExtendProvider extends InputProvider {

		public ExtendProvider(RongContext context) {
			super(context);
		}

		public abstract String getTitle(Context context);

		public abstract void onPluginClick(View view);
	}
}
