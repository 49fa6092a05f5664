// Stand-in for the RongCloud IM SDK: the conversation list, built in code. It lists every conversation that has
// stored messages, newest first, with its name and last message; a row opens that conversation.
package io.rong.imkit.fragment;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

public class ConversationListFragment extends Fragment {
	/** The last message of each conversation. */
	private final List<Message> conversations = new ArrayList<Message>();
	private RongIMClient client;
	private BaseAdapter adapter;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			reload();
		}
	};

	public ConversationListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Context context = getActivity();
		final float density = context.getResources().getDisplayMetrics().density;
		ListView listView = new ListView(context);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return conversations.size();
			}

			@Override
			public Object getItem(int position) {
				return conversations.get(position);
			}

			@Override
			public long getItemId(int position) {
				return conversations.get(position).getMessageId();
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Unlike the SDK's conversation list, which also shows each conversation's
				// portrait, time and unread count, a row in this stub has only a title and a
				// one-line summary.
				if (convertView == null) {
					int pad = (int) (12 * density);
					LinearLayout row = new LinearLayout(context);
					row.setOrientation(LinearLayout.VERTICAL);
					row.setPadding(pad, pad, pad, pad);
					TextView title = new TextView(context);
					title.setTextSize(16);
					title.setTextColor(Color.BLACK);
					row.addView(title);
					TextView summary = new TextView(context);
					summary.setTextSize(14);
					summary.setTextColor(Color.GRAY);
					summary.setSingleLine(true);
					row.addView(summary);
					convertView = row;
				}
				Message message = conversations.get(position);
				LinearLayout row = (LinearLayout) convertView;
				((TextView) row.getChildAt(0)).setText(titleOf(message));
				((TextView) row.getChildAt(1)).setText(summaryOf(message));
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Message message = conversations.get(position);
				if (message.getConversationType() == Conversation.ConversationType.GROUP) {
					RongIM.getInstance().startGroupChat(getActivity(), message.getTargetId(), titleOf(message));
				} else {
					RongIM.getInstance().startPrivateChat(getActivity(), message.getTargetId(), titleOf(message));
				}
			}
		});
		client = RongIMClient.getInstance();
		client.registerObserver(observer);
		reload();
		return listView;
	}

	@Override
	public void onDestroyView() {
		client.unregisterObserver(observer);
		super.onDestroyView();
	}

	private void reload() {
		conversations.clear();
		conversations.addAll(client.getLastMessages());
		adapter.notifyDataSetChanged();
	}

	/** The user's or group's name once looked up; the id until then. */
	private String titleOf(Message message) {
		String name;
		if (message.getConversationType() == Conversation.ConversationType.GROUP) {
			name = RongIM.getInstance().getGroupName(message.getTargetId());
		} else {
			name = RongIM.getInstance().getUserName(message.getTargetId());
		}
		return name == null ? message.getTargetId() : name;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private CharSequence summaryOf(Message message) {
		MessageContent content = message.getContent();
		IContainerItemProvider.MessageProvider provider = RongIM.getMessageTemplate(content.getClass());
		if (provider != null) {
			return provider.getContentSummary(content);
		} else if (content instanceof TextMessage) {
			return ((TextMessage) content).getContent();
		} else if (content instanceof VoiceMessage) {
			return "[语音]";
		} else if (content instanceof ImageMessage) {
			return "[图片]";
		}
		return "[" + message.getObjectName() + "]";
	}
}
