/*
 * Static helpers for an Android app, grouped around a few shared stores. User profile fields are
 * written to and cleared from SharedPreferences under "user.*" keys, and the RongIM chat setup
 * reads the same keys back to refresh the SDK's user cache after connecting. The chat connection
 * registers an incoming-message listener that may open a private or group chat screen. A
 * local-message writer inserts rows straight into the SDK's own SQLite store for the connected
 * user. Other helpers read build, package and device data, hash strings with MD5, format relative
 * times, merge JSON arrays, estimate AMR voice durations, move bytes to and from files and launch
 * the image viewer.
 */
package com.priderel.app.common.kit;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.priderel.app.common.api.Api;
import com.priderel.app.common.base.AbstractKit;
import com.priderel.app.infox.Const;
import com.priderel.app.infox.R;
import com.priderel.app.infox.activity.ImageViewActivity;
import com.priderel.app.infox.im.SendMessageListener;
import com.priderel.app.infox.tools.DataCleanManager;
import com.priderel.app.infox.tools.LongTimeForData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 杂项工具类
 */
public class AppKit extends AbstractKit {

    /**
     * Log tag, used when the MD5 algorithm is unavailable.
     */
    final static String TAG = "AppKit";

    private final static long serialVersionUID = 494026367741641809L;

    /**
     * 杀死进程退出
     *
     * @param context : the context
     */
    @SuppressWarnings("unused")
    public static void forceExit(Context context) {
        // Ends the whole process with status 0 without finishing any activity; the context
        // argument is not used.
        System.exit(0);
    }

    /** 返回渠道名 */
    public static String getChannel(Context context) {
        // sourceDir points at the installed APK, which is opened as a zip so the channel can be
        // read from an entry name.
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        String ret = "";
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String entryName = entry.getName();
                // Only the first entry whose name starts with "htchannel" is used; later matches
                // are ignored.
                if (entryName.startsWith("htchannel")) {
                    ret = entryName;
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The split only checks that an underscore exists; the returned channel is everything
        // after the first underscore, so "htchannel_abc_1" gives "abc_1". When no entry matched,
        // ret is "" and split yields one element, so the method falls back to the UMENG_CHANNEL
        // meta-data value, which may be null.
        String[] split = ret.split("_");
        if (split != null && split.length >= 2) {
            return ret.substring(split[0].length() + 1);
        } else {
            return readMetaDataFromApplication(context, "UMENG_CHANNEL");
        }
    }

    /**
     * 获取当前进程的名字
     *
     * @param cxt
     * @return 当前进程名，找不到时返回 null
     */
    @SuppressWarnings("deprecation")
    public static String getCurProcessName(Context cxt) {
        // Finds the name by matching this process's pid against the running process list, and
        // returns null when no entry matches.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) cxt
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /** 链接融云 */
    public static void connectRongIM(final Context context, String token) {
        // Setup only runs in the main process, whose name equals the package name, so other
        // processes of the app never register the listener or connect.
        if (context.getApplicationInfo().packageName.equals(getCurProcessName(context.getApplicationContext()))) {
            // 设置接收消息的 Listener
            RongIM.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
                @Override
                public boolean onReceived(Message message, int left) {

                    boolean handled = false;

                    System.out.println("extra         --> " + message.getExtra());
                    System.out.println("messageId     --> " + message.getMessageId());
                    System.out.println("getObjectName -->" + message.getObjectName());
                    System.out.println("getReceivedTime -->" + message.getReceivedTime());
                    System.out.println("getSenderUserId -->" + message.getSenderUserId());
                    System.out.println("getTargetId -->" + message.getTargetId());
                    System.out.println("getConversationType -->" + message.getConversationType().name());

                    // Starts from the message-level extra, then lets the extra carried inside a
                    // text, voice or image payload replace it; other content types keep the
                    // message-level value.
                    String extra = message.getExtra();

                    if (message.getContent() instanceof TextMessage) {//文本消息
                        TextMessage textMessage = (TextMessage) message.getContent();
                        extra = textMessage.getExtra();
                    } else if (message.getContent() instanceof VoiceMessage) {//语音消息
                        VoiceMessage voiceMessage = (VoiceMessage) message.getContent();
                        extra = voiceMessage.getExtra();
                    } else if (message.getContent() instanceof ImageMessage) {//图片消息
                        ImageMessage imageMessage = (ImageMessage) message.getContent();
                        extra = imageMessage.getExtra();
                    }

                    // When Const.IS_CHAT is true the message is marked handled with no other
                    // action. Otherwise an empty extra opens a chat screen, and a non-empty extra
                    // is marked handled only for private and group conversations; any other
                    // conversation type returns false.
                    if (!Const.IS_CHAT) {
                        if (TextUtils.isEmpty(extra)) {
                            if (message.getConversationType() == Conversation.ConversationType.PRIVATE) {
                                // Looks up the sender's profile through Api.data; without a usable
                                // "title" the screen name falls back to "访客", giving "与  访客 对话中".
                                JSONObject data = Api.data("member/info/r_" + message.getSenderUserId() + ".json", context);
                                String title = "访客";
                                Const.IM_EXTRA = "";
                                try {
                                    if (data != null && data.has("title") && !TextUtils.isEmpty(data.getString("title"))) {
                                        title = data.getString("title");
                                    }
                                    title = "与  " + title + " 对话中";
                                    RongIM.getInstance().startPrivateChat(context, message.getSenderUserId(),
                                            title);
                                    // handled becomes true only if the chat screen was started
                                    // without an exception; a JSON or start failure is swallowed
                                    // and leaves it false.
                                    handled = true;
                                } catch (Exception e) {
                                }
                            } else if (message.getConversationType() == Conversation.ConversationType.GROUP) {
                                // Group chats are keyed by the target id rather than the sender,
                                // and are named by the group's "title" or else "群组聊天".
                                JSONObject data = Api.data("chat/group/r_" + message.getTargetId() + ".json", context);
                                Const.IM_EXTRA = "";
                                try {
                                    String group_name = "群组聊天";
                                    if (data != null && data.has("title") && !TextUtils.isEmpty(data.getString("title"))) {
                                        group_name = data.getString("title");
                                    }
                                    RongIM.getInstance().startGroupChat(context, message.getTargetId(), group_name);
                                    handled = true;
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            if (message.getConversationType() == Conversation.ConversationType.PRIVATE) {
                                handled = true;
                            } else if (message.getConversationType() == Conversation.ConversationType.GROUP) {
                                handled = true;
                            }
                        }
                    } else {
                        handled = true;
                    }
                    return handled;
                }
            });

            // Only onSuccess changes app state; a bad token or other error is just logged and
            // leaves Const.IS_RONGIM_INIT unchanged.
            RongIM.connect(token, new RongIMClient.ConnectCallback() {
                @Override
                public void onTokenIncorrect() {
                    Log.d("LoginActivity", "--onTokenIncorrect");
                }

                @Override
                public void onSuccess(String userid) {
                    Log.d("LoginActivity", "--onSuccess" + userid);
                    // Installs the send listener and refreshes the SDK user cache from stored
                    // preferences before the init flag is set; the flag is set nowhere else in
                    // this class.
                    RongIM.getInstance().setSendMessageListener(new SendMessageListener());
                    refreshRongIMUser(context);
                    Const.IS_RONGIM_INIT = true;
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    Log.d("LoginActivity", "--onError" + errorCode);
                }
            });
        }
    }

    /** 刷新融云用户信息 */
    public static void refreshRongIMUser(Context context) {
        // Builds the SDK user entry from the user.rid, user.name and user.header preferences
        // written by storeUserInfo; nothing is refreshed while no rid is stored.
        if (!TextUtils.isEmpty(SharedPreferencesKit.getString(context, "user.rid"))) {
            RongIM.getInstance().refreshUserInfoCache(new UserInfo(
                    SharedPreferencesKit.getString(context, "user.rid"),
                    SharedPreferencesKit.getString(context, "user.name"),
                    Uri.parse(SharedPreferencesKit.getString(context, "user.header"))));
        }
    }

    /** 记录用户信息 */
    public static void storeUserInfo(Context context, JSONObject profile) throws JSONException {
        // Each getString or getLong throws JSONException on a missing key; values written before
        // the failing key stay stored and refreshRongIMUser is not reached.
        SharedPreferencesKit.putString(context, "user.id", profile.getString("uid"));
        SharedPreferencesKit.putString(context, "user.mid", profile.getString("mid"));
        SharedPreferencesKit.putString(context, "user.token", profile.getString("token"));
        SharedPreferencesKit.putString(context, "user.name", profile.getString("name"));
        // The expiry number is kept as its decimal string, since every value here goes through
        // putString.
        SharedPreferencesKit.putString(context, "user.token_expire", Long.toString(profile.getLong("expire")));
        SharedPreferencesKit.putString(context, "user.type", profile.getString("type"));
        SharedPreferencesKit.putString(context, "user.header", profile.getString("header"));
        SharedPreferencesKit.putString(context, "user.rid", profile.getString("rid"));
        SharedPreferencesKit.putString(context, "user.rtoken", profile.getString("rtoken"));
        // Runs after all writes so the chat SDK receives the new rid, name and header.
        refreshRongIMUser(context);
    }

    /** 清除用户信息 */
    public static void cleanUserInfo(Context context) {
        // Clears the remembered login password along with every key storeUserInfo writes; the chat
        // SDK's cached user entry is not touched.
        SharedPreferencesKit.putString(context, "app.last_login_pwd", null);
        SharedPreferencesKit.putString(context, "user.id", null);
        SharedPreferencesKit.putString(context, "user.mid", null);
        SharedPreferencesKit.putString(context, "user.token", null);
        SharedPreferencesKit.putString(context, "user.name", null);
        SharedPreferencesKit.putString(context, "user.token_expire", null);
        SharedPreferencesKit.putString(context, "user.type", null);
        SharedPreferencesKit.putString(context, "user.header", null);
        SharedPreferencesKit.putString(context, "user.rid", null);
        SharedPreferencesKit.putString(context, "user.rtoken", null);
    }

    /** 清除应用缓存 */
    public static void cleanCache(Context context) {
        // Delegates to DataCleanManager for both the external and the internal cache directory.
        DataCleanManager.cleanExternalCache(context);
        DataCleanManager.cleanInternalCache(context);
    }

    /** 获取设备唯一标识：ANDROID_ID、IMEI、IMSI 拼接后取 MD5 */
    public static String getDeviceCode(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        final TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        final String imeistring = tm.getDeviceId();// 手机的IMEI号
        final String imsistring = tm.getSubscriberId();// SIM卡的序列号
        // The three identifiers are joined with "||" and hashed to a 32-character lowercase hex
        // string; a null identifier is concatenated as the text "null".
        return md5(android_id + "||" + imeistring + "||" + imsistring);
    }

    /** 获取手机sdk版本 */
    public static String getSDKVersion() {
        // Gives "API " followed by SDK_INT, e.g. "API 28".
        return "API " + Build.VERSION.SDK_INT;
    }

    /** 获取手机型号 */
    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /** 获取手机操作系统版本 */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取App版本名称
     *
     * @param context : ApplicationContext
     */
    public static String getAppVersionName(Context context) {
        // Returns "" when the package lookup fails.
        String versionName = "";
        try {
            PackageManager pManager = context.getPackageManager();
            PackageInfo pInfo = pManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * 获取App版本号
     *
     * @param context : ApplicationContext
     */
    public static int getAppVersionCode(Context context) {
        // Falls back to 1 when the package lookup fails.
        int versionCode = 1;
        try {
            PackageManager pManager = context.getPackageManager();
            PackageInfo pInfo = pManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * 返回字符串的MD5加密后的内容
     *
     * @param src : source data
     */
    public static String md5(String src) {
        String result = null;
        char hex[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            messageDigest.update(src.getBytes());
            // 获得摘要
            byte md5Bytes[] = messageDigest.digest();
            // 把摘要转换成16进制的字符串
            char str[] = new char[16 * 2];
            int k = 0;
            for (int i = 0; i < 16; i++) {
                byte byte0 = md5Bytes[i];
                // The byte is sign-extended to int before the shift, but masking with 0xf keeps
                // only the high nibble; byte 0xAB (-85) gives hex[10] then hex[11], i.e. "ab".
                str[k++] = hex[byte0 >>> 4 & 0xf];
                str[k++] = hex[byte0 & 0xf];
            }
            result = new String(str);
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, e.getMessage());
        }
        // Returns null when the MD5 algorithm is unavailable.
        return result;
    }

    /**
     * 时间转换，例如： 10秒前，5分钟前，3小时前，MM-dd HH:mm，2天前，超过五天显示日期
     */
    public static String timeToBeforeStr(long time) {
        String str = "";
        // Each branch compares elapsed milliseconds with a fixed bound and truncates the quotient:
        // 90,000 ms gives "1分钟前", 13 hours shows the MM-dd HH:mm date, and 3 days gives "3天前". A
        // time in the future gives a negative difference and lands in the first branch, e.g.
        // "-5秒前".
        long nowTime = System.currentTimeMillis();// 当前时间
        if (nowTime - time < 60 * 1000) {
            //　60s
            str = (nowTime - time) / 1000 + "秒前";
        } else if (nowTime - time < 60 * 60 * 1000) {
            //　1hour
            str = (nowTime - time) / (60 * 1000) + "分钟前";
        } else if (nowTime - time < 12 * 60 * 60 * 1000) {
            //　12hour
            str = (nowTime - time) / (60 * 60 * 1000) + "小时前";
        } else if (nowTime - time < 24 * 60 * 60 * 1000) {
            //　24hour
            str = LongTimeForData.transferLongToDate(time, "MM-dd HH:mm");
        } else if (nowTime - time < 5 * 24 * 60 * 60 * 1000) {
            // 5天内
            str = (nowTime - time) / (24 * 60 * 60 * 1000) + "天前";
        } else {
            // 超过五天日期
            str = LongTimeForData.transferLongToDate(time);
        }
        return str;
    }

    /** 时间转换为 MM-dd HH:mm 格式 */
    public static String timeToDaTe(long time) {
        return LongTimeForData.transferLongToDate(time, "MM-dd HH:mm");
    }

    /** 合并多个JSONArray数据到一个JSONArray */
    public static JSONArray joinJSONArray(JSONArray... array) throws JSONException {
        // Builds a new array with the elements of each argument in order; null or empty arguments
        // are skipped and no input is modified.
        JSONArray result = new JSONArray();
        for (JSONArray arr : array) {
            if (arr != null && arr.length() > 0) {
                for (int i = 0; i < arr.length(); i++) {
                    result.put(arr.get(i));
                }
            }
        }
        return result;
    }

    /** 把多个JSONObject追加到JSONArray */
    public static JSONArray joinJSONArray(JSONArray array, JSONObject... obj) throws JSONException {
        // Unlike the other overload, appends into and returns the passed array itself, so the
        // caller's array changes.
        for (JSONObject jsonObject : obj) {
            array.put(jsonObject);
        }
        return array;
    }

    /** 去除字符串中的回车，换行，换页，制表符替换为两个空格，并去除首尾空白 */
    public static String trimString(String str) {
        // Line breaks are removed without replacement, so "a\nb\tc " becomes "ab  c".
        return str.replace("\r", "").replace("\n", "").replace("\f", "").replace("\t", "  ").trim();
    }

    /** 显示大图 */
    public static void showBigImageView(Context context, ArrayList<String> imageUri) {
        // A single URI is sent as the "image" extra and a larger list as "images", so the two
        // cases arrive under different keys; a null or empty list only shows a toast.
        if (imageUri == null || imageUri.size() == 0) {
            ToastKit.showShort(context, "未获取到图片地址");
        } else {
            Intent intent = new Intent(context, ImageViewActivity.class);
            if (imageUri.size() > 1)
                intent.putStringArrayListExtra("images", imageUri);
            else
                intent.putExtra("image", imageUri.get(0));
            context.startActivity(intent);
        }
    }

    /** 显示大图 */
    public static void showBigImageView(Context context, String imageUri) {
        // Always sends the address under the "image" key, as the one-element list overload does.
        if (imageUri == null || TextUtils.isEmpty(imageUri)) {
            ToastKit.showShort(context, "未获取到图片地址");
        } else {
            Intent intent = new Intent(context, ImageViewActivity.class);
            intent.putExtra("image", imageUri);
            context.startActivity(intent);
        }
    }

    /** 获取声音时间时长 **/
    public static int getAmrDuration(File file)
            throws IOException {

        // Walks the file frame by frame from offset 6: bits 3 to 6 of each header byte index
        // packedSize, and pos skips that many bytes plus the header byte.
        long duration = -1;
        int[] packedSize = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0,
                0, 0, 0};
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "rw");
            long length = file.length();
            int pos = 6;
            int frameCount = 0;
            int packedPos = -1;
            // 开始读文件
            byte[] datas = new byte[1];
            // pos may equal length; the read then returns -1 and the fallback branch runs.
            while (pos <= length) {
                randomAccessFile.seek(pos);
                if (randomAccessFile.read(datas, 0, 1) != 1) {
                    // The fallback replaces the initial -1 with (length - 6) / 650; frames already
                    // counted are still added below.
                    duration = length > 0 ? ((length - 6) / 650) : 0;
                    break;
                }
                packedPos = (datas[0] >> 3) & 0x0F;
                pos += packedSize[packedPos] + 1;
                frameCount++;
            }

            // 读取结束
            duration += frameCount * 20;//帧数*20
        } finally {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        }
        return (int) (duration / 1000 + 1);
    }

    /**
     * Returns the contents of the file in a byte array.
     *
     * @param file This is the file to read.
     */
    public static byte[] readToBytes(File file) throws IOException {
        // Open file
        byte[] bytes = new byte[(int) file.length()];
        InputStream ios = null;
        try {
            ios = new FileInputStream(file);
            // One read call fills the array sized from file.length(); -1 only comes back for a
            // non-empty array at end of stream, so an empty file returns an empty array.
            if (ios.read(bytes) == -1) {
                throw new IOException("EOF reached while trying to read the whole file");
            }
        } finally {
            try {
                // Close errors are swallowed so they cannot replace the read result or an earlier
                // exception.
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
            }
        }
        return bytes;
    }

    /**
     * Writes the byte array to a new temporary file and returns that file.
     *
     * @param b byte[]
     */
    public static File getFileFromBytes(byte[] b) {
        BufferedOutputStream stream = null;
        File file = null;
        try {
            // The temp file gets the "infox-tmp-" prefix and no extension; nothing here deletes
            // it, so the caller owns it.
            file = File.createTempFile("infox-tmp-", "");
            FileOutputStream fstream = new FileOutputStream(file);
            stream = new BufferedOutputStream(fstream);
            stream.write(b);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * 从Application中读取属性
     *
     * @param context : the context
     * @param key     : 获取的属性
     */
    public static String readMetaDataFromApplication(Context context, String key) {
        String result = null;
        try {
            // GET_META_DATA is requested so the manifest's meta-data bundle is filled in; the
            // result is null when the package lookup fails or the key is absent.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            result = appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** 添加融云本地消息 */
    public static void writeRongIMMessage(Context context, int CATEGORY_ID, int MESSAGE_DIRECTION,
                                          String senderID, String targetID, String content, String ClassName, long timestamp) {
        int READ_STATUS = 1;
        int SEND_STATUS = 30;
        String RONG_CLOUD_STORAGE_MESSAGE_TABLE_NAME = "RCT_MESSAGE";

        // Opens the chat SDK's on-disk store at filesDir/<RONG_CLOUD_APP_KEY meta-data>/<current
        // user id>/storage, so the path names the database of whichever user is connected;
        // openDatabase throws if that file does not exist.
        SQLiteDatabase mSQLiteDatabase = SQLiteDatabase.openDatabase(
                context.getFilesDir().getPath()
                        + "/" + readMetaDataFromApplication(context, "RONG_CLOUD_APP_KEY")
                        + "/" + RongIM.getInstance().getRongIMClient().getCurrentUserId()
                        + "/storage", null, SQLiteDatabase.OPEN_READWRITE);

        ContentValues values = new ContentValues();
        values.put("TARGET_ID", targetID);
        values.put("CATEGORY_ID", CATEGORY_ID);
        values.put("MESSAGE_DIRECTION", MESSAGE_DIRECTION);
        values.put("READ_STATUS", READ_STATUS);
        // The receive time is set one millisecond after the caller's send time.
        values.put("RECEIVE_TIME", timestamp + 1);
        values.put("SEND_TIME", timestamp);
        values.put("CLAZZ_NAME", ClassName);
        values.put("CONTENT", content);
        values.put("SEND_STATUS", SEND_STATUS);
        values.put("SENDER_ID", senderID);
        values.put("EXTRA_COLUMN1", 1);
        values.put("EXTRA_COLUMN2", 0);
        values.put("EXTRA_COLUMN3", 0);

        // insert returns the new row id, or -1 if the row could not be written; the database is
        // closed right after this single insert.
        long x = mSQLiteDatabase.insert(RONG_CLOUD_STORAGE_MESSAGE_TABLE_NAME, null, values);
        System.out.println("x --> " + x);
        mSQLiteDatabase.close();

    }

    /** 加载用户头像 */
    public static void SetUserImg(String url, ImageView image) {
        // The same placeholder drawable is shown for an empty URI, while loading and on failure.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.infox_person_no_icon)
                .showImageOnFail(R.drawable.infox_person_no_icon)
                .showImageOnLoading(R.drawable.infox_person_no_icon)
                .cacheInMemory(true).cacheOnDisc(true).build();
        // 追加时间戳，避免取到旧头像
        String imgUrl = url + "?" + System.currentTimeMillis();
        // Every call builds a different URI, so cache entries from earlier calls for the same
        // avatar are never reused by this method.
        ImageLoader.getInstance().displayImage(imgUrl, image, options);

    }

    public static void SetNormalImg(String url, ImageView image) {

        // No options are passed, so whatever defaults the loader was configured with apply.
        ImageLoader.getInstance().displayImage(url, image);

    }

    public boolean appIsRunning() {
        return false;
    }

    //将list转换成逗号分隔的string
    public static String listToString(List stringList) {
        // Elements are joined by their string form with "," between them and none trailing, so [a,
        // b, c] gives "a,b,c" and a null element appears as "null"; a null or empty list gives "".
        StringBuilder result = new StringBuilder();
        if (stringList != null && stringList.size() > 0) {
            for (int i = 0; i < stringList.size(); i++) {
                if (i < stringList.size() - 1) {
                    result.append(stringList.get(i) + ",");
                } else {
                    result.append(stringList.get(i));
                }
            }
        }
        return result.toString();
    }
}
