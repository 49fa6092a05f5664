/*
 * Keeps the app's shared constants in one place: base addresses for the three request endpoints,
 * compile-time flags, string keys passed between screens, keys for persisted user and settings
 * values, and keys for cached lists. A few non-final static fields also act as process-wide state
 * that any class can read or overwrite. Nothing here is computed; every value is a literal.
 */
package com.priderel.app.infox;

/**
 * 项目中经常使用的常量
 *
 */
public class Const {
    /**
     * 访问接口地址定义
     */
    public final static boolean DEBUG_MODE = false;//Log打印开关
    /**
     * The three base addresses have no trailing slash, and only the data one already ends in a
     * path segment (/api).
     */
    public final static String WEB_REQUEST_URL = "https://info.app.example";
    public final static String API_REQUEST_URL = "https://api.app.example";
    public final static String DATA_REQUEST_URL = "https://data.app.example/api";
    /**
     * Both flags are static final boolean literals, so Java inlines them into the classes that
     * read them; changing one needs those classes rebuilt, not just this file.
     */
    public final static boolean API_ENABLE_ENCRYPTION = false;//是否启用API加密


    //信息变更块
    public static final String DATACHANGE = "change";
    //变更数量块
    public static final String CHANGECOUNT = "changecount";

    /**
     * Callers should use these constants rather than retyping the strings, since a sender and a
     * receiver only match on the exact text.
     */
    public final static String REFLASH = "reflash";

    public static final String SCREENBARCORD = "barCode";

    public static final String CategoryConfig = "categoryConfig";
    public final static String INVITEDFRIEND = "农资想做好，带上金草帽！";
    //生存数据，被回收的时候会被重新初始化
    public static String LOCATION = "";
    public static boolean INTO_GUIDE = false;//是否直接进入APP健
    public static boolean IS_CHAT = false;//如果点击推送通知的话，为true
    public static String CHAT_TARGET_ID = "";//私聊的目标ID
    public static boolean IS_RONGIM_INIT = false;//是否已经初始化融云服务
    public static String IM_EXTRA = "";//在MainActivity初始化之前接收到的消息
    /**
     * Unlike the constants above, these Strings and UNREADMESSAGE are not final, so any code can
     * reassign them at runtime; UNREADMESSAGE starts at 0.
     */
    public static String PROFESSION = "profession";
    public static String UN_FINISH_ALERT = "建设中";
    public static String UN_LOGIN_ALERT = "请先登录";
    public static String FINISHLOGIN = "finishLogin";
    public static String WEATHERADDRESS = "weatherAddress";
    public static String WEATHERINFO = "weatherInfo";
    public static int UNREADMESSAGE = 0;

    //持久化数据，不会主动删除
    //app的config数据JSON
    public final static String SP_KEY_CONFIG_JSON = "app.config_json";
    //用户上次的版本
    public final static String SP_KEY_LAST_APP_VERSION = "app.last_version";
    //上一次登录的用户使用的key
    public final static String SP_KEY_LAST_LOGIN_KEY = "app.last_login_key";
    //上一次登录的用户使用的password
    public final static String SP_KEY_LAST_LOGIN_PWD = "app.last_login_pwd";
    //用户定位的地区
    public final static String SP_KEY_BD_LOCAITON = "bd.location";
    //用户token
    public final static String SP_KEY_USER_TOKEN = "user.token";
    //用户token过期时间
    public final static String SP_KEY_USER_TOKEN_EXPIRE = "user.token_expire";
    //用户刷新token
    public final static String SP_KEY_USER_RTOKEN = "user.rtoken";
    //用户姓名
    public final static String SP_KEY_USER_NAME = "user.name";
    //用户引导图
    public static final String SP_FIRSTOPEN = "firstOpen";
    //用户id
    public static final String SP_KEY_USER_ID = "user.id";
    //用户mid
    public static final String SP_KEY_USER_MID = "user.mid";
    //用户rid
    public static final String SP_KEY_USER_RID = "user.rid";
    //用户type
    public static final String SP_KEY_USER_TYPE = "user.type";
    //用户是否自动登陆
    public static final String SP_KEY_USER_AUTO_LOGIN = "user.auto_login";
    //用户头像
    public static final String SP_KEY_USER_HEADER = "user.header";
    //在WIFI情况下显示图片
    public static final String SP_WHEN_WIFI_SHOWIMG = "PIC_ONLY_WIFI";
    //字体大小
    public static final String SP_TEXTSIZE = "textSize";
    //是否收取消息推送
    public static final String SP_ACCEPTINFOMATION = "ALLOW_PUSH";
    //是否开启左右滑屏
    public static final String SP_SLIDINGCHANGEPAGER = "SWIPE_LOOP";
    //是否开启夜间模式
    public final static String SP_NIGHTStyle = "NIGHT_MODE";
    //用户将关注分享给朋友
    public final static String SP_PAYATTENTIONSHARE = "FOL_SHARE";
    //用户将收藏信息分享给朋友
    public final static String SP_COLLECTIONSHARE = "FAV_SHARE";
    //用户将订阅分享给朋友
    public final static String SP_DINGYUE_SHARE = "SUB_SHARE";
    //用户将评论关注分享给朋友
    public final static String SP_ASSESSMENTSHARE = "CMT_SHARE";


    //缓存数据，可以公用，根据key读取显示
    //添加公共缓存JSONArray的key
    public final static String NJ_NEW_JSONARRAY_CACHE = "newjsonarray.cache";
    /**
     * The cache keys share the "jsonarray.cache" ending and differ only in their prefix, so each
     * list gets its own cache entry.
     */
    public final static String NJ_WAIT_JSONARRAY_CACHE = "waitjsonarray.cache";
    public final static String NJ_NEAR_JSONARRAY_CACHE = "nearjsonarray.cache";
    public final static String NJ_MY_JSONARRAY_CACHE = "myjsonarray.cache";
    /**
     * These stored values do not match their constant names letter for letter; saved data is found
     * only by the exact string, so editing a value would strand anything already stored under the
     * old one.
     */
    public final static String USER_InvitedCode = "inviteVode";

    public final static String STEPLIST = "setpList";


}
