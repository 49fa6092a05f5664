// Stand-in for the RongCloud IM SDK: the IM client. It keeps each conversation's messages in memory (the local
// store), knows the connected user, and takes incoming messages through receiveFromServer, the method that stands
// for the IM server's side.
package io.rong.imlib;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;
import io.rong.notification.PushNotificationMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class RongIMClient {
	private static RongIMClient instance;
	private static OnReceiveMessageListener receiveMessageListener;
	private static final Map<String, Class<? extends MessageContent>> messageTypes = new HashMap<String, Class<? extends MessageContent>>();

	/** Incoming messages reach the app's listener one at a time, in arrival order, off the main thread. */
	private static final ExecutorService receiver = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "RongIMClient-receive");
			t.setDaemon(true);
			return t;
		}
	});

	static {
		registerMessageType(TextMessage.class);
		registerMessageType(VoiceMessage.class);
		registerMessageType(ImageMessage.class);
	}

	/** Messages of each conversation (key "TYPE:targetId") in the order they were stored. */
	private final Map<String, List<Message>> conversations = new LinkedHashMap<String, List<Message>>();
	private final DataSetObservable observable = new DataSetObservable();
	private final AtomicInteger waiting = new AtomicInteger();
	private String currentUserId;
	private int lastMessageId;

	private RongIMClient() {
	}

	/** Starts with an empty store, as a new process does. The store lives in memory, so no context is needed. */
	public static void init(Context context) {
		synchronized (RongIMClient.class) {
			instance = new RongIMClient();
		}
	}

	public static synchronized RongIMClient getInstance() {
		if (instance == null) {
			instance = new RongIMClient();
		}
		return instance;
	}

	/**
	 * Connects on the main thread: an empty token gives onTokenIncorrect; any other token is accepted and, as the
	 * server gives no other id here, is itself the connected user's id passed to onSuccess.
	 */
	public static void connect(final String token, final ConnectCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (TextUtils.isEmpty(token)) {
					callback.onTokenIncorrect();
					return;
				}
				RongIMClient client = getInstance();
				synchronized (client) {
					client.currentUserId = token;
				}
				callback.onSuccess(token);
			}
		});
	}

	public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
		receiveMessageListener = listener;
	}

	/** Maps the class's @MessageTag object name to the class, which decodes received contents of that name. */
	public static void registerMessageType(Class<? extends MessageContent> type) {
		MessageTag tag = type.getAnnotation(MessageTag.class);
		synchronized (messageTypes) {
			messageTypes.put(tag.value(), type);
		}
	}

	/** Disconnects: incoming messages are no longer taken and the signed-out user's local messages are dropped. */
	public void logout() {
		synchronized (this) {
			currentUserId = null;
			conversations.clear();
		}
		notifyChanged();
	}

	public synchronized String getCurrentUserId() {
		return currentUserId;
	}

	/** Stores a message in the conversation as if it came from senderUserId. A null content stores nothing. */
	public Message insertMessage(Conversation.ConversationType type, String targetId, String senderUserId, MessageContent content) {
		if (content == null) {
			return null;
		}
		Message message = Message.obtain(targetId, type, content);
		message.setSenderUserId(senderUserId);
		synchronized (this) {
			message.setMessageId(++lastMessageId);
			message.setReceivedTime(System.currentTimeMillis());
			String key = type.name() + ":" + targetId;
			List<Message> list = conversations.get(key);
			if (list == null) {
				list = new ArrayList<Message>();
				conversations.put(key, list);
			}
			list.add(message);
		}
		notifyChanged();
		return message;
	}

	/** Deletes the conversation's local messages, then calls onSuccess(true) on the main thread. */
	public void clearMessages(Conversation.ConversationType type, String targetId, final ResultCallback<Boolean> callback) {
		synchronized (this) {
			conversations.remove(type.name() + ":" + targetId);
		}
		notifyChanged();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(true);
			}
		});
	}

	/** The conversation's stored messages, oldest first (stand-in internals, used by the kit's fragments). */
	public synchronized List<Message> getLatestMessages(Conversation.ConversationType type, String targetId) {
		List<Message> list = conversations.get(type.name() + ":" + targetId);
		return list == null ? new ArrayList<Message>() : new ArrayList<Message>(list);
	}

	/** The last message of every conversation that has messages, newest first (stand-in internals, used by the conversation list). */
	public synchronized List<Message> getLastMessages() {
		List<Message> last = new ArrayList<Message>();
		for (List<Message> list : conversations.values()) {
			if (!list.isEmpty()) {
				last.add(list.get(list.size() - 1));
			}
		}
		Collections.sort(last, new Comparator<Message>() {
			@Override
			public int compare(Message a, Message b) {
				return b.getMessageId() - a.getMessageId();
			}
		});
		return last;
	}

	/** Observers are told on the main thread whenever stored messages or cached names change (stand-in internals). */
	public void registerObserver(DataSetObserver observer) {
		observable.registerObserver(observer);
	}

	public void unregisterObserver(DataSetObserver observer) {
		observable.unregisterObserver(observer);
	}

	public void notifyChanged() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				observable.notifyChanged();
			}
		});
	}

	/**
	 * Stands for the IM server's side: delivers a message that another user sent to the connected user.
	 * The content goes through its wire form (encode(), then the (byte[]) constructor of the type registered for its
	 * @MessageTag name), so only registered types can be received. On a worker thread, the message is stored in the
	 * conversation (type, targetId) and then passed to the app's OnReceiveMessageListener, with the number of
	 * messages still waiting as "left". For a private chat the targetId is the sender's id.
	 *
	 * @return the listener's answer (false when no listener is set)
	 * @throws IllegalStateException when no user is connected
	 * @throws IllegalArgumentException when the content's type is not registered
	 */
	public Future<Boolean> receiveFromServer(final Conversation.ConversationType type, final String targetId, final String senderUserId, MessageContent content) {
		if (getCurrentUserId() == null) {
			throw new IllegalStateException("not connected");
		}
		String objectName = content.getClass().getAnnotation(MessageTag.class).value();
		Class<? extends MessageContent> decoder;
		synchronized (messageTypes) {
			decoder = messageTypes.get(objectName);
		}
		if (decoder == null) {
			throw new IllegalArgumentException("unregistered message type " + objectName);
		}
		final MessageContent received;
		try {
			received = decoder.getConstructor(byte[].class).newInstance(content.encode());
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot decode " + objectName, e);
		}
		waiting.incrementAndGet();
		return receiver.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				int left = waiting.decrementAndGet();
				Message message = insertMessage(type, targetId, senderUserId, received);
				OnReceiveMessageListener listener = receiveMessageListener;
				return listener != null && listener.onReceived(message, left);
			}
		});
	}

	public static abstract class ResultCallback<T> {
		public abstract void onSuccess(T t);

		public abstract void onError(ErrorCode errorCode);
	}

	public static abstract class ConnectCallback extends ResultCallback<String> {
		public abstract void onTokenIncorrect();
	}

	public interface OnReceiveMessageListener {
		boolean onReceived(Message message, int left);
	}

	public interface OnReceivePushMessageListener {
		boolean onReceivePushMessage(PushNotificationMessage message);
	}

	/** Error codes of the SDK; every operation of the stand-in succeeds, so it never reports one. */
	public enum ErrorCode {
	}
}
