/*
 * Process-wide startup and shared state for the app. On creation it sets up the image loader, then
 * (only in the main process or the "io.rong.push" process) the Rong IM kit with user and group
 * lookups, input extensions and a custom message type. It then configures Umeng push: notification
 * taps are routed to screens by prefix and aliases are kept in sync on registration. Finally it
 * sets up the Baidu location client; in the main process, a timer starts it every ten minutes, and
 * the listener stops it after each fix and stores the result in shared preferences. It also tracks
 * activities so exit() can finish them all.
 */
package com.priderel.app.common.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.priderel.app.common.api.Api;
import com.priderel.app.common.kit.AppKit;
import com.priderel.app.common.kit.SharedPreferencesKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.InformationalContentActivity;
import com.priderel.app.infox.activity.QuestionContentActivity;
import com.priderel.app.infox.db.SQLHelper;
import com.priderel.app.infox.im.IssueMessage;
import com.priderel.app.infox.im.IssueMessageItemProvider;
import com.priderel.app.infox.im.MyConversationBehaviorListener;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imkit.widget.provider.CameraInputProvider;
import io.rong.imkit.widget.provider.ImageInputProvider;
import io.rong.imkit.widget.provider.InputProvider;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;
import io.rong.notification.PushNotificationMessage;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class Application extends android.app.Application {
	final String TAG = "Application";
	/**
	 * Set in onCreate and handed out by getInstance(); initImageLoader and the location listener
	 * read it as their Context.
	 */
	private static Application application = null;
	/**
	 * Activities recorded by addActivity and finished together by exit().
	 */
	private final List<Activity> mList = new LinkedList<Activity>();
	/**
	 * The most recently added activity.
	 */
	Activity currentAct = null;
	private SQLHelper sqlHelper;

	public TextView mLocationResult, logMsg;

	public LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	public Vibrator mVibrator;
	public TextView exit, trigger;

	/**
	 * Extensions shared by group and private conversations; this stays null in any process that
	 * skips the IM branch.
	 */
	public static InputProvider.ExtendProvider[] DEFAULT_IM_PROVIDER;

	@Override
	public void onCreate() {
		super.onCreate();

		// Assigned before initImageLoader(), which obtains its Context through getInstance().
		application = this;

		initImageLoader();

		// onCreate runs once in every process of the app, so the IM kit is set up only in the main
		// process and the "io.rong.push" process.
		if (getApplicationInfo().packageName.equals(AppKit.getCurProcessName(getApplicationContext())) || "io.rong.push".equals(AppKit.getCurProcessName(getApplicationContext()))) {
			RongIM.init(this);

			RongIM.setOnReceivePushMessageListener(new RongIMClient.OnReceivePushMessageListener() {
				@Override
				public boolean onReceivePushMessage(PushNotificationMessage pnm) {
					// Returns true for every push notification message without acting on it.
					return true;
				}
			});

			RongIM.setConversationBehaviorListener(new MyConversationBehaviorListener());

			// The signed-in user is built from stored preferences with no request; any other id is
			// looked up remotely. If the lookup fails or yields null, the resulting exception is
			// caught and a user with a fixed name and no portrait is returned.
			RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {
				public UserInfo getUserInfo(String rid) {
					UserInfo uo = null;
					if (rid.equalsIgnoreCase(SharedPreferencesKit.getString(application, "user.rid"))) {
						uo = new UserInfo(rid, SharedPreferencesKit.getString(application, "user.name"),
								Uri.parse(SharedPreferencesKit.getString(application, "user.header")));
					} else {
						JSONObject json = Api.data("member/info/r_" + rid + ".json", application);
						try {
							uo = new UserInfo(rid, json.getString("title"), Uri.parse(json.getString("head")));
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
							uo = new UserInfo(rid, "用户", null);
						}
					}
					return uo;
				}
			}, true);

			RongIM.setGroupInfoProvider(new RongIM.GroupInfoProvider() {
				public Group getGroupInfo(String groupId) {
					Group go = null;
					// As with users: if the request or a missing "title"/"image" key fails, a
					// group with a fixed name and no image is returned.
					JSONObject json = Api.data("chat/group/r_" + groupId + ".json", application);
					try {
						go = new Group(groupId, json.getString("title"), Uri.parse(json.getString("image")));
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						go = new Group(groupId, "群组", null);
					}
					return go;
				}
			}, true);

			DEFAULT_IM_PROVIDER = new InputProvider.ExtendProvider[] { //
					new ImageInputProvider(RongContext.getInstance()), //
					new CameraInputProvider(RongContext.getInstance()) //
			};
			// The same provider array is applied to both conversation types.
			RongIM.resetInputExtensionProvider(Conversation.ConversationType.GROUP, DEFAULT_IM_PROVIDER);
			RongIM.resetInputExtensionProvider(Conversation.ConversationType.PRIVATE, DEFAULT_IM_PROVIDER);

			RongIM.registerMessageType(IssueMessage.class);
			RongIM.registerMessageTemplate(new IssueMessageItemProvider());
		}

		MobclickAgent.setDebugMode(false);
		AnalyticsConfig.enableEncrypt(true);
		MobclickAgent.updateOnlineConfig(this);

		final PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.setDebugMode(false);
		// Repeated notifications within 60 seconds are muted, and notifications are merged.
		mPushAgent.setMuteDurationSeconds(60);
		mPushAgent.setMergeNotificaiton(true);
		// Routes a tapped notification by the prefix of its custom string. String.replace removes
		// every occurrence of the prefix, so "NEWS:123" yields the id "123".
		// FLAG_ACTIVITY_NEW_TASK is needed because the context here is not an activity. Unknown
		// prefixes do nothing. A null custom string, or too few fields, throws, and the exception
		// is only logged.
		mPushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				try {
					if (msg.custom.startsWith("HOT_NEWS:")) {
						Intent intent = new Intent();
						intent.setClass(context, InformationalContentActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("newsId", msg.custom.replace("HOT_NEWS:", ""));
						context.startActivity(intent);
					} else if (msg.custom.startsWith("NEWS:")) {
						Intent intent = new Intent();
						intent.setClass(context, InformationalContentActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("newsId", msg.custom.replace("NEWS:", ""));
						context.startActivity(intent);
					} else if (msg.custom.startsWith("ISSUE_ANSWER:")) {
						Intent intent = new Intent();
						intent.setClass(context, QuestionContentActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("id", msg.custom.replace("ISSUE_ANSWER:", ""));
						context.startActivity(intent);
					} else if (msg.custom.startsWith("ISSUE_ASK:")) {
						// Rewrites the tag inside the whole custom string for the chat screen to
						// read from Const.IM_EXTRA. The fifth colon-separated field (index 4) is
						// the target id and the sixth is the name shown in the title. For example,
						// "ISSUE_ASK:a:b:c:u7:Tom" opens a chat with u7 titled "[Tom]" plus the
						// fixed suffix.
						Const.IM_EXTRA = msg.custom.replace("ISSUE_ASK", "chat_issue_reply");
						String uri = "rong://" + Application.this.getPackageName() + "/conversation/private?targetId=" + msg.custom.split(":")[4] + "&title=[" + msg.custom.split(":")[5]
								+ "]的提问";
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						context.startActivity(intent);
					} else if (msg.custom.startsWith("ISSUE_REPLY:")) {
						// Same layout as ISSUE_ASK, but the tag is rewritten to the ask form and
						// the title gets the answer suffix.
						Const.IM_EXTRA = msg.custom.replace("ISSUE_REPLY", "chat_issue_ask");
						String uri = "rong://" + Application.this.getPackageName() + "/conversation/private?targetId=" + msg.custom.split(":")[4] + "&title=[" + msg.custom.split(":")[5]
								+ "]的回答";
						Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						context.startActivity(intent);
					} else if (msg.custom.startsWith("ISSUE_ACCEPT:")) {
						Intent intent = new Intent();
						intent.setClass(context, QuestionContentActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("id", msg.custom.replace("ISSUE_ACCEPT:", ""));
						context.startActivity(intent);
					} else if (msg.custom.startsWith("ISSUE_NOTIFY:")) {
						Intent intent = new Intent();
						intent.setClass(context, QuestionContentActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("id", msg.custom.replace("ISSUE_NOTIFY:", ""));
						context.startActivity(intent);
					}
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage(), ex);
				}
			}
		});

		mPushAgent.setMessageHandler(new UmengMessageHandler() {
			public void dealWithCustomMessage(final Context context, final UMessage message) {
				// A site-message push raises the shared unread count by one and broadcasts
				// "changecount" so listeners can refresh. Every custom message is still passed to
				// the default handler afterwards.
				if (message.custom != null && message.custom.startsWith("NEW_SITE_MSG:")) {
					Intent mIntent = new Intent("changecount");
					Const.UNREADMESSAGE = Const.UNREADMESSAGE + 1;
					sendBroadcast(mIntent);

					Log.d(TAG, "--->>>> 您有新的站内消息");
				} else if (message.custom != null && message.custom.startsWith("NEW_CHANNEL_UP:")) {
					Log.d(TAG, "--->>>> 新频道上线");
				}
				super.dealWithCustomMessage(context, message);
			}

			public void dealWithNotificationMessage(Context context, UMessage message) {
				super.dealWithNotificationMessage(context, message);
			}
		});

		// Kept in static fields at the bottom of the class so other code can reach them.
		// Registration adds the platform alias and unregistration removes it, each on a new thread
		// so the call runs off the calling thread; failures are only logged.
		umengRegisterCallback = new IUmengRegisterCallback() {
			@Override
			public void onRegistered(String registrationId) {
				Log.d(TAG, "Umeng onRegistered RegistrationId -->>> " + registrationId);

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							PushAgent mPushAgent = PushAgent.getInstance(getApplicationContext());
							mPushAgent.addAlias("INFOX_ANDROID", "P_TYPE");
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}).start();
			}
		};
		mPushAgent.setRegisterCallback(umengRegisterCallback);

		umengUnregisterCallback = new IUmengUnregisterCallback() {
			@Override
			public void onUnregistered(String registrationId) {
				Log.d(TAG, "Umeng onUnregistered RegistrationId -->>> " + registrationId);

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							PushAgent mPushAgent = PushAgent.getInstance(getApplicationContext());
							mPushAgent.removeAlias("INFOX_ANDROID", "P_TYPE");
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}).start();
			}
		};
		mPushAgent.setUnregisterCallback(umengUnregisterCallback);

		// 在使用SDK各组件之前初始化context信息
		SDKInitializer.initialize(this);

		// High-accuracy mode with bd09ll coordinates, a 1000 ms scan span, GPS on, and address,
		// description and POI list requested; the listener reads these into the stored result.
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
		option.setCoorType("bd09ll");
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationPoiList(true);
		option.setIgnoreKillProcess(false);
		option.SetIgnoreCacheException(false);
		option.setEnableSimulateGps(false);

		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.setLocOption(option);
		mMyLocationListener = new MyLocationListener();
		// The listener stops the client after each fix, so each start() yields a single stored
		// result rather than a stream every second.
		mLocationClient.registerLocationListener(mMyLocationListener);

		mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

		// Only the main process polls location. The Handler is bound to the thread running
		// onCreate; the first start is after 1 s, and the runnable reposts itself every 600,000 ms
		// (10 × 60 × 1000), that is, every ten minutes.
		if (getApplicationInfo().packageName.equals(AppKit.getCurProcessName(getApplicationContext()))) {
			final Handler handler = new Handler();
			Runnable runnable = new Runnable() {
				public void run() {
					mLocationClient.start();
					handler.postDelayed(this, 10 * 60 * 1000);
				}
			};

			handler.postDelayed(runnable, 1000);
		}
	}

	/**
	 * Appends the activity to the list used by exit() and records it as the current one.
	 */
	public void addActivity(Activity activity) {
		mList.add(activity);
		this.currentAct = activity;
	}

	/**
	 * Finishes every non-null tracked activity; System.exit(0) sits in finally so the process ends
	 * even if a finish() call throws.
	 */
	public void exit() {
		try {
			for (Activity activity : mList) {
				if (activity != null) {
					activity.finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.exit(0);
		}
	}

	/**
	 * Returns the instance stored by onCreate; if none is stored yet, a plain instance is created
	 * and kept.
	 */
	public static Application getInstance() {
		if (null == application) {
			application = new Application();
		}
		return application;
	}

	/**
	 * Static, so it depends on getInstance() for its Context; onCreate calls it only after storing
	 * the instance. One placeholder drawable covers empty URIs, failures and loading.
	 */
	public static void initImageLoader() {
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder() //
				.showImageForEmptyUri(R.drawable.infox_img_loadrong) //
				.showImageOnFail(R.drawable.infox_img_loadrong) // 设置图片加载/解码过程中错误时候显示的图片
				.showImageOnLoading(R.drawable.infox_img_loadrong) // 设置图片下载期间显示的图片
				.imageScaleType(ImageScaleType.EXACTLY) // 设置图片的解码类型
				.cacheInMemory(true).cacheOnDisc(true) //
				.build();

		// Disk cache is capped at 50 × 1024 × 1024 = 52,428,800 bytes and 100 files, with three
		// loader threads and a weak-reference memory cache.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(Application.getInstance()).defaultDisplayImageOptions(defaultOptions) //
				.discCacheSize(50 * 1024 * 1024) // 缓存到文件的最大容量
				.discCacheFileCount(100) // 缓存到文件的最大数量
				.threadPoolSize(3) //
				.memoryCache(new WeakMemoryCache()) //
				.writeDebugLogs() //
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**
	 * Created on first call and reused afterwards.
	 */
	public SQLHelper getSQLHelper() {
		if (sqlHelper == null) {
			sqlHelper = new SQLHelper(application);
		}
		return sqlHelper;
	}

	/**
	 * Turns each fix into a key/value map and saves it as JSON under "bd.location", replacing the
	 * previous fix.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			mLocationClient.stop();

			LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("last", location.getTime());
			map.put("locType", location.getLocType());
			map.put("latitude", location.getLatitude());
			map.put("lontitude", location.getLongitude());
			map.put("radius", location.getRadius());
			map.put("loc", new StringBuilder(String.valueOf(location.getLatitude())).append(":").append(location.getLatitude()).append(":").append(location.getLongitude()).toString());
			map.put("city", location.getCity());
			map.put("cityCode", location.getCityCode());

			// Extra keys depend on the fix type: GPS fixes add speed, satellites, altitude,
			// direction and address, and network fixes add addresses and operator. Other types add
			// only a "describe" text, and a type not listed here gets no "describe" key.
			if (location.getLocType() == BDLocation.TypeGpsLocation) {
				// GPS定位结果
				map.put("gps_speed", location.getSpeed());
				map.put("gps_satellite", location.getSatelliteNumber());
				map.put("gps_altitude", location.getAltitude());
				map.put("gps_direction", location.getDirection());
				map.put("gps_addr", location.getAddrStr());
				map.put("describe", "GPS定位成功");
			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				// 网络定位结果
				map.put("network_addr", location.getAddrStr());
				// Country, province, city and district are joined with no separator.
				map.put("network_address", new StringBuilder(String.valueOf(location.getAddress().country)).append(location.getAddress().province).append(location.getAddress().city).append(
						location.getAddress().district).toString());
				map.put("network_operationers", location.getOperators());
				map.put("describe", "网络定位成功");
			} else if (location.getLocType() == BDLocation.TypeOffLineLocation) {
				// 离线定位结果
				map.put("describe", "离线定位成功，离线定位结果也是有效的");
			} else if (location.getLocType() == BDLocation.TypeServerError) {
				map.put("describe", "服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因");
			} else if (location.getLocType() == BDLocation.TypeNetWorkException) {
				map.put("describe", "网络不同导致定位失败，请检查网络是否通畅");
			} else if (location.getLocType() == BDLocation.TypeCriteriaException) {
				map.put("describe", "无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机");
			}

			map.put("locationdescribe", location.getLocationDescribe());
			map.put("poi", location.getPoiList());

			SharedPreferencesKit.putJsonObject(application, "bd.location", new JSONObject(map));
			// Reads the stored value back for logging, which confirms what was written.
			Log.d(TAG, SharedPreferencesKit.getJsonObject(application, "bd.location").toString());
		}
	}

	/**
	 * Assigned in onCreate and registered with the push agent; they hold the alias add and remove
	 * logic.
	 */
	public static IUmengRegisterCallback umengRegisterCallback;
	public static IUmengUnregisterCallback umengUnregisterCallback;
}
