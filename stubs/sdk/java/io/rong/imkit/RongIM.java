// Stand-in for the RongCloud IM SDK: the IM kit's entry point (set-up, starting chats, sending, user and group
// names). Messages are kept by RongIMClient; RongIMClient.receiveFromServer stands for the server's deliveries.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class RongIM {
	private static final String TAG = "RongIM";
	private static RongIM instance;

	private static UserInfoProvider userInfoProvider;
	private static GroupInfoProvider groupInfoProvider;
	private static ConversationBehaviorListener conversationBehaviorListener;
	/** Kept for the SDK's push channel, which the stand-in does not have; it is never called. */
	private static RongIMClient.OnReceivePushMessageListener receivePushMessageListener;
	private static final Map<Conversation.ConversationType, InputProvider.ExtendProvider[]> inputExtensionProviders = new EnumMap<Conversation.ConversationType, InputProvider.ExtendProvider[]>(Conversation.ConversationType.class);
	private static final List<IContainerItemProvider.MessageProvider<?>> messageTemplates = new ArrayList<IContainerItemProvider.MessageProvider<?>>();

	/** The providers do blocking requests, so names are looked up here, one at a time. */
	private static final Executor lookup = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "RongIM-lookup");
			t.setDaemon(true);
			return t;
		}
	});

	private OnSendMessageListener sendMessageListener;
	private final Map<String, UserInfo> userInfoCache = new ConcurrentHashMap<String, UserInfo>();
	private final Map<String, Group> groupInfoCache = new ConcurrentHashMap<String, Group>();
	private final Set<String> loading = Collections.synchronizedSet(new HashSet<String>());

	private RongIM() {
	}

	/** Sets up the kit and a fresh client (empty local store). Comes before every other call. */
	public static void init(Context context) {
		RongContext.init(context);
		RongIMClient.init(context);
		synchronized (RongIM.class) {
			instance = new RongIM();
		}
	}

	public static void connect(String token, RongIMClient.ConnectCallback callback) {
		RongIMClient.connect(token, callback);
	}

	public static synchronized RongIM getInstance() {
		if (instance == null) {
			instance = new RongIM();
		}
		return instance;
	}

	public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
		RongIMClient.setOnReceiveMessageListener(listener);
	}

	public static void setOnReceivePushMessageListener(RongIMClient.OnReceivePushMessageListener listener) {
		receivePushMessageListener = listener;
	}

	public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
		conversationBehaviorListener = listener;
	}

	/** Looked-up profiles are always kept until refreshed (the app asks for caching). */
	public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
		userInfoProvider = provider;
	}

	/** Looked-up groups are always kept (the app asks for caching). */
	public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
		groupInfoProvider = provider;
	}

	/** The extension entries that the input bar of conversations of this type offers. */
	public static void resetInputExtensionProvider(Conversation.ConversationType type, InputProvider.ExtendProvider[] providers) {
		synchronized (inputExtensionProviders) {
			inputExtensionProviders.put(type, providers);
		}
	}

	public static void registerMessageType(Class<? extends MessageContent> type) {
		RongIMClient.registerMessageType(type);
	}

	/** Renders every content of the template's @ProviderTag.messageContent type; replaces an earlier one for that type. */
	public static void registerMessageTemplate(IContainerItemProvider.MessageProvider<?> provider) {
		Class<? extends MessageContent> type = provider.getClass().getAnnotation(ProviderTag.class).messageContent();
		synchronized (messageTemplates) {
			IContainerItemProvider.MessageProvider<?> old = getMessageTemplate(type);
			if (old != null) {
				messageTemplates.remove(old);
			}
			messageTemplates.add(provider);
		}
	}

	/** Stand-in internals, used by the kit's fragments. */
	public static InputProvider.ExtendProvider[] getInputExtensionProviders(Conversation.ConversationType type) {
		synchronized (inputExtensionProviders) {
			InputProvider.ExtendProvider[] providers = inputExtensionProviders.get(type);
			return providers == null ? new InputProvider.ExtendProvider[0] : providers;
		}
	}

	/** Stand-in internals: the registered templates, in registration order. */
	public static List<IContainerItemProvider.MessageProvider<?>> getMessageTemplates() {
		synchronized (messageTemplates) {
			return new ArrayList<IContainerItemProvider.MessageProvider<?>>(messageTemplates);
		}
	}

	/** Stand-in internals: the template for a content type, or null. */
	public static IContainerItemProvider.MessageProvider<?> getMessageTemplate(Class<? extends MessageContent> type) {
		synchronized (messageTemplates) {
			for (IContainerItemProvider.MessageProvider<?> provider : messageTemplates) {
				if (provider.getClass().getAnnotation(ProviderTag.class).messageContent() == type) {
					return provider;
				}
			}
		}
		return null;
	}

	/** Stand-in internals. */
	public static ConversationBehaviorListener getConversationBehaviorListener() {
		return conversationBehaviorListener;
	}

	public void startPrivateChat(Context context, String targetUserId, String title) {
		startConversation(context, Conversation.ConversationType.PRIVATE, targetUserId, title);
	}

	public void startGroupChat(Context context, String targetGroupId, String title) {
		startConversation(context, Conversation.ConversationType.GROUP, targetGroupId, title);
	}

	/** Opens rong://<package>/conversation/<type>?targetId=<id>&title=<title>, which the app's manifest routes. */
	private void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
		Uri uri = Uri.parse("rong://" + context.getPackageName()).buildUpon()
				.appendPath("conversation")
				.appendPath(type.getName())
				.appendQueryParameter("targetId", targetId)
				.appendQueryParameter("title", title).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public void logout() {
		getRongIMClient().logout();
	}

	public void setSendMessageListener(OnSendMessageListener listener) {
		sendMessageListener = listener;
	}

	/** Replaces the kept profile of that user. */
	public void refreshUserInfoCache(UserInfo userInfo) {
		userInfoCache.put(userInfo.getUserId(), userInfo);
		getRongIMClient().notifyChanged();
	}

	public RongIMClient getRongIMClient() {
		return RongIMClient.getInstance();
	}

	/**
	 * Sends a content from the connected user to a conversation: the message passes through the app's
	 * OnSendMessageListener.onSend (a null answer drops it), is stored, and is then reported to onSent (no error
	 * code: sending succeeds). Without a connection nothing is sent. Returns the stored message or null.
	 */
	public Message sendMessage(Conversation.ConversationType type, String targetId, MessageContent content) {
		String userId = getRongIMClient().getCurrentUserId();
		if (userId == null) {
			Log.w(TAG, "not connected, message not sent");
			return null;
		}
		Message message = Message.obtain(targetId, type, content);
		message.setSenderUserId(userId);
		OnSendMessageListener listener = sendMessageListener;
		if (listener != null) {
			message = listener.onSend(message);
			if (message == null) {
				return null;
			}
		}
		Message stored = getRongIMClient().insertMessage(message.getConversationType(), message.getTargetId(), message.getSenderUserId(), message.getContent());
		if (listener != null) {
			listener.onSent(stored, null);
		}
		return stored;
	}

	/** Stand-in internals: the user's name if known; otherwise null, and it is looked up (observers hear when it is known). */
	public String getUserName(final String userId) {
		UserInfo info = userInfoCache.get(userId);
		if (info != null) {
			return info.getName();
		}
		final UserInfoProvider provider = userInfoProvider;
		if (provider != null && loading.add("user:" + userId)) {
			lookup.execute(new Runnable() {
				@Override
				public void run() {
					try {
						UserInfo found = provider.getUserInfo(userId);
						if (found != null) {
							userInfoCache.put(userId, found);
							getRongIMClient().notifyChanged();
						}
					} finally {
						loading.remove("user:" + userId);
					}
				}
			});
		}
		return null;
	}

	/** Stand-in internals: the group's name if known; otherwise null, and it is looked up (observers hear when it is known). */
	public String getGroupName(final String groupId) {
		Group group = groupInfoCache.get(groupId);
		if (group != null) {
			return group.getName();
		}
		final GroupInfoProvider provider = groupInfoProvider;
		if (provider != null && loading.add("group:" + groupId)) {
			lookup.execute(new Runnable() {
				@Override
				public void run() {
					try {
						Group found = provider.getGroupInfo(groupId);
						if (found != null) {
							groupInfoCache.put(groupId, found);
							getRongIMClient().notifyChanged();
						}
					} finally {
						loading.remove("group:" + groupId);
					}
				}
			});
		}
		return null;
	}

	public interface UserInfoProvider {
		UserInfo getUserInfo(String userId);
	}

	public interface GroupInfoProvider {
		Group getGroupInfo(String groupId);
	}

	/** Answers true when the app has handled the event, so the kit does nothing more. */
	public interface ConversationBehaviorListener {
		boolean onUserPortraitClick(Context context, Conversation.ConversationType conversationType, UserInfo user);

		boolean onUserPortraitLongClick(Context context, Conversation.ConversationType conversationType, UserInfo user);

		boolean onMessageClick(Context context, View view, Message message);

		boolean onMessageLongClick(Context context, View view, Message message);

		boolean onMessageLinkClick(Context context, String link);
	}

	public interface OnSendMessageListener {
		/** Returns the message to send; null drops it. */
		Message onSend(Message message);

		/** Called after sending; the code is null when the message was sent. */
		boolean onSent(Message message, SentMessageErrorCode sentMessageErrorCode);
	}

	/** Send failures of the SDK; sending in the stand-in does not fail, so none is ever reported. */
	public enum SentMessageErrorCode {
	}
}
