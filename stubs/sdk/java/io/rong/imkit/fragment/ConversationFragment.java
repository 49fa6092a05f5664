// Stand-in for the RongCloud IM SDK: the conversation screen. Its views are built in code: the conversation's
// stored messages, the extension entries registered for its type, and a text input with a send button.
package io.rong.imkit.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.model.UIMessage;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ConversationFragment extends Fragment {
	private Conversation.ConversationType conversationType;
	private String targetId;
	private final List<Message> messages = new ArrayList<Message>();
	private RongIMClient client;
	private MessageAdapter adapter;
	private ListView listView;
	private LinearLayout extensionBar;
	private EditText input;
	/** The extension entry that started an activity for a result. */
	private InputProvider.ExtendProvider pendingProvider;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reload();
		}
	};

	public ConversationFragment() {
	}

	/** Shows the conversation of rong://<package>/conversation/<type>?targetId=<id>. */
	public void setUri(Uri uri) {
		conversationType = Conversation.ConversationType.valueOf(uri.getLastPathSegment().toUpperCase(Locale.US));
		targetId = uri.getQueryParameter("targetId");
		if (getView() != null) {
			showConversation();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		listView = new ListView(context);
		listView.setDivider(null);
		adapter = new MessageAdapter(context);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message message = messages.get(position);
				RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
				if (listener != null && listener.onMessageClick(getActivity(), view, message)) {
					return;
				}
				IContainerItemProvider.MessageProvider provider = RongIM.getMessageTemplate(message.getContent().getClass());
				if (provider != null) {
					provider.onItemClick(((Row) view.getTag()).content, position, message.getContent(), UIMessage.obtain(message));
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Message message = messages.get(position);
				RongIM.ConversationBehaviorListener listener = RongIM.getConversationBehaviorListener();
				if (listener != null && listener.onMessageLongClick(getActivity(), view, message)) {
					return true;
				}
				IContainerItemProvider.MessageProvider provider = RongIM.getMessageTemplate(message.getContent().getClass());
				if (provider != null) {
					provider.onItemLongClick(((Row) view.getTag()).content, position, message.getContent(), UIMessage.obtain(message));
				}
				return true;
			}
		});
		root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		extensionBar = new LinearLayout(context);
		extensionBar.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(extensionBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Unlike the SDK's input bar, which also offers voice recording and an emoji board, this
		// bar has only a text field and a send button, so this screen only sends typed text and
		// whatever the extension entries send.
		LinearLayout inputBar = new LinearLayout(context);
		inputBar.setOrientation(LinearLayout.HORIZONTAL);
		input = new EditText(context);
		inputBar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		Button send = new Button(context);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = input.getText().toString();
				if (!TextUtils.isEmpty(text.trim())) {
					send(TextMessage.obtain(text));
					input.setText("");
				}
			}
		});
		inputBar.addView(send);
		root.addView(inputBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		client = RongIMClient.getInstance();
		client.registerObserver(observer);
		if (conversationType != null) {
			showConversation();
		}
		return root;
	}

	@Override
	public void onDestroyView() {
		client.unregisterObserver(observer);
		super.onDestroyView();
	}

	/** Hands a picked picture (or another result) back to the extension entry that asked for it. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		InputProvider.ExtendProvider provider = pendingProvider;
		pendingProvider = null;
		if (provider != null) {
			provider.setCurrentConversation(this, conversationType, targetId);
			provider.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void showConversation() {
		final Context context = getActivity();
		extensionBar.removeAllViews();
		for (final InputProvider.ExtendProvider provider : RongIM.getInputExtensionProviders(conversationType)) {
			Button button = new Button(context);
			button.setText(provider.getTitle(context));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pendingProvider = provider;
					provider.setCurrentConversation(ConversationFragment.this, conversationType, targetId);
					provider.onPluginClick(v);
				}
			});
			extensionBar.addView(button);
		}
		reload();
	}

	private void reload() {
		if (conversationType == null || listView == null) {
			return;
		}
		messages.clear();
		messages.addAll(client.getLatestMessages(conversationType, targetId));
		adapter.notifyDataSetChanged();
		if (!messages.isEmpty()) {
			listView.setSelection(messages.size() - 1);
		}
	}

	/** Every message of this screen goes out here: typed text and the extension entries' pictures alike. */
	private void send(MessageContent content) {
		RongIM.getInstance().sendMessage(conversationType, targetId, content);
	}

	/** Views of one row: the sender's name above the content view (a template's view, or text and picture). */
	private static class Row {
		LinearLayout root;
		TextView name;
		View content;
		TextView text;
		ImageView image;
	}

	private class MessageAdapter extends BaseAdapter {
		private final Context context;
		/** View type 0 is the plain row; type i + 1 is a row of template i. */
		private final List<IContainerItemProvider.MessageProvider<?>> templates = RongIM.getMessageTemplates();
		private final float density;

		MessageAdapter(Context context) {
			this.context = context;
			this.density = context.getResources().getDisplayMetrics().density;
		}

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Object getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return messages.get(position).getMessageId();
		}

		@Override
		public int getViewTypeCount() {
			return templates.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			return templates.indexOf(RongIM.getMessageTemplate(messages.get(position).getContent().getClass())) + 1;
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public View getView(int position, View convertView, ViewGroup parent) {
			Message message = messages.get(position);
			int type = getItemViewType(position);
			IContainerItemProvider.MessageProvider provider = type == 0 ? null : templates.get(type - 1);
			Row row;
			if (convertView == null) {
				row = newRow(provider);
				convertView = row.root;
			} else {
				row = (Row) convertView.getTag();
			}

			ProviderTag tag = provider == null ? null : provider.getClass().getAnnotation(ProviderTag.class);
			boolean own = message.getSenderUserId() != null && message.getSenderUserId().equals(client.getCurrentUserId());
			if (tag != null && tag.centerInHorizontal()) {
				row.root.setGravity(Gravity.CENTER_HORIZONTAL);
			} else {
				row.root.setGravity(own ? Gravity.RIGHT : Gravity.LEFT);
			}
			// Unlike the SDK, which shows a portrait beside each message and uses
			// ProviderTag.showPortrait to decide whether to show it, this stub shows no portraits
			// and uses showPortrait only to hide or show the sender's name.
			if (own || message.getSenderUserId() == null || (tag != null && !tag.showPortrait())) {
				row.name.setVisibility(View.GONE);
			} else {
				String name = RongIM.getInstance().getUserName(message.getSenderUserId());
				row.name.setVisibility(View.VISIBLE);
				row.name.setText(name == null ? "" : name);
			}

			MessageContent content = message.getContent();
			if (provider != null) {
				provider.bindView(row.content, position, content, UIMessage.obtain(message));
			} else {
				bindPlain(row, message, content);
			}
			return convertView;
		}

		private Row newRow(IContainerItemProvider.MessageProvider<?> provider) {
			int pad = (int) (8 * density);
			Row row = new Row();
			row.root = new LinearLayout(context);
			row.root.setOrientation(LinearLayout.VERTICAL);
			row.root.setPadding(pad, pad / 2, pad, pad / 2);
			row.name = new TextView(context);
			row.name.setTextColor(Color.GRAY);
			row.root.addView(row.name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if (provider != null) {
				row.content = provider.newView(context, row.root);
			} else {
				LinearLayout plain = new LinearLayout(context);
				plain.setOrientation(LinearLayout.VERTICAL);
				row.text = new TextView(context);
				plain.addView(row.text);
				row.image = new ImageView(context);
				row.image.setAdjustViewBounds(true);
				row.image.setMaxWidth((int) (160 * density));
				row.image.setMaxHeight((int) (160 * density));
				plain.addView(row.image);
				row.content = plain;
			}
			row.root.addView(row.content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			row.root.setTag(row);
			return row;
		}

		private void bindPlain(Row row, Message message, MessageContent content) {
			row.image.setVisibility(View.GONE);
			row.text.setVisibility(View.VISIBLE);
			if (content instanceof TextMessage) {
				row.text.setText(((TextMessage) content).getContent());
			} else if (content instanceof VoiceMessage) {
				row.text.setText("[语音] " + ((VoiceMessage) content).getDuration() + "″");
			} else if (content instanceof ImageMessage) {
				row.text.setText("[图片]");
				Uri thumb = ((ImageMessage) content).getThumUri();
				if (thumb != null) {
					// A picked picture's URI can stop being readable (its grant ends with the picker's caller); the
					// row then keeps the text.
					try {
						row.image.setImageURI(thumb);
						row.image.setVisibility(View.VISIBLE);
						row.text.setVisibility(View.GONE);
					} catch (RuntimeException e) {
						Log.w("ConversationFragment", "cannot show " + thumb, e);
					}
				}
			} else {
				row.text.setText("[" + message.getObjectName() + "]");
			}
		}
	}
}
