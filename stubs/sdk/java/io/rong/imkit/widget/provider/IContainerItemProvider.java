// Stand-in for the RongCloud IM SDK: providers of conversation rows.
package io.rong.imkit.widget.provider;

import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.model.UIMessage;
import io.rong.imlib.model.MessageContent;

public interface IContainerItemProvider {

	/** Called once per row view the list creates; the view is then reused for other rows. */
	View newView(Context context, ViewGroup group);

	/**
	 * Renders one content type in a conversation (registered with RongIM.registerMessageTemplate; the type comes
	 * from its @ProviderTag.messageContent).
	 */
	abstract class MessageProvider<T extends MessageContent> implements IContainerItemProvider {

		public abstract void bindView(View v, int position, T content, UIMessage message);

		/** The content's line in the conversation list. */
		public abstract Spannable getContentSummary(T data);

		public abstract void onItemClick(View view, int position, T content, UIMessage message);

		public abstract void onItemLongClick(View view, int position, T content, UIMessage message);
	}
}
