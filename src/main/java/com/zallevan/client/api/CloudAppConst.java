/*
 * Defines the client's shared vocabulary as compile-time constants: integer result and error
 * codes, UI message ids, a menu id, and string keys and values for launch, response, configuration
 * and permission data, plus fixed profile, work mode and timeout values. Nothing here holds state;
 * callers compare against the integers or look values up by the strings. Java inlines static final
 * primitives and string literals into the classes that use them, so after a value changes every
 * user must be recompiled or it keeps the old one.
 */
package com.zallevan.client.api;

public  final class CloudAppConst {

    /**
     * Zero means success; every result and error code defined below is nonzero, so comparing with
     * this value alone separates success from any failure.
     */
    public static final int CLOUD_APP_RET_OK                    = 0;

    /* error code */
    /*内部逻辑错误*/
    public static final int CLOUD_APP_RET_CODE_INTERNAL_ERROR   = 100000;

    /*无效参数*/
    public static final int CLOUD_APP_RET_CODE_INVALID_PARAMS   = 100001;

    /*服务端HTTP请求签名参数错误*/
    public static final int CLOUD_APP_RET_CODE_INVALID_TOKEN    = 100002;

    /* 版本太低需要更新*/
    public static final int CLOUD_APP_RET_CODE_INVALID_VERSION  = 100003;

    /*应用(APP)不存在*/
    public static final int CLOUD_APP_RET_CODE_GAME_NOT_FOUND   = 100004;

    /*应用启动失败*/
    public static final int CLOUD_APP_RET_CODE_GAME_LAUNCH_FAIL = 100005;

    /*用户试玩时间到*/
    public static final int CLOUD_APP_RET_CODE_EXPIRED          = 100006;

    /*用户主动退出排队*/
    public static final int CLOUD_APP_RET_CODE_QUIT_QUEUE       = 100007;

    /*用户正常退出登录*/
    public static final int CLOUD_APP_RET_CODE_USER_EXIT        = 100008;

    /*启动单实例应用，已另一端启动*/
    public static final int CLOUD_APP_RET_CODE_DUPLICATE_USER   = 100009;

    /**
     * Belongs to the consecutive run of server result codes from 100000 to 100011, sitting between
     * the duplicate-user and kicked codes.
     */
    public static final int CLOUD_APP_RET_STOP_STREAMING        = 100010;

    /*用户在另一端登入，和100006 = 用户试玩时间到 不是一个意思*/
    public static final int CLOUD_APP_RET_CODE_KICKED           = 100011;

    /* customize code */
    public static final int CLOUD_APP_RET_CODE_INVALID_CONNECTION                  = 5021014;

    /**
     * Connection-side codes run without gaps from 110000 to 110006. The service-busy code closing
     * this group is 5021107 instead, and the invalid-connection code above is 5021014, so a
     * numeric range check over either run misses both.
     */
    public static final int CLOUD_APP_RET_CODE_CONNECT_FAIL			 = 110000;
    public static final int CLOUD_APP_RET_CODE_CONNECT_ERROR		 = 110001;
    public static final int CLOUD_APP_RET_CODE_REQUEST_ERROR		 = 110002;
    public static final int CLOUD_APP_RET_CODE_DROP_LINE			 = 110003;
    public static final int CLOUD_APP_RET_CODE_HEARTBEAT_TIMEOUT	 = 110004;
    public static final int CLOUD_APP_RET_CODE_ADMIN_EXIT			 = 110005;
    public static final int CLOUD_APP_RET_CODE_STRM_SERVER_ERROR     = 110006;
    /**
     * RetryHelper keeps this as its only service-busy code, so it is the one code canRetry(int)
     * accepts; a retry driven by it, like one driven by the invalid-token or invalid-connection
     * code, waits 500 rather than 3000.
     */
    public static final int CLOUD_APP_RET_CODE_STRM_SERVICE_BUSY     = 5021107;


    /**
     * Message ids run from 5008 to 5014 without gaps and stay apart from every other integer here,
     * including the menu id 2001, so 5015 is still free for a new id.
     */
    public static final int CLOUD_APP_MSG_DISMISS_LOADING		= 5008;
    public static final int CLOUD_APP_MSG_HIDE_EXPIRED_TIMER    = 5009;
    public static final int CLOUD_APP_MSG_GET_GAME_EXPIRED_TIME = 5010;
    public static final int CLOUD_APP_MSG_DISMISS_AUTH_DLG      = 5011;
    public static final int CLOUD_APP_MSG_TIMER_TICK   			= 5012;
    public static final int CLOUD_APP_MSG_SHOW_FLOAT_MENU		= 5013;
    public static final int CLOUD_APP_MSG_START_RECONNECT       = 5014;

    public static final int CLOUD_APP_MENU_SHARE                = 2001;

    /**
     * Lookup keys must match the other side's spelling exactly; the styles are mixed, camelCase
     * such as pkgName next to snake_case such as show_menu, so the Java name does not tell the
     * string's form.
     */
    public static final String CLOUD_APP_KEY_EXPIRED_TIME       = "maxTrialTime";
    public static final String CLOUD_APP_KEY_FAST_LAUNCH       = "fastLaunch";
    public static final String CLOUD_APP_KEY_USE_QUEUE       = "useQueue";
    public static final String CLOUD_APP_KEY_CUSTOMIZE		= "customize";
    public static final String CLOUD_APP_KEY_SHOW_MENU		= "show_menu";
    public static final String CLOUD_APP_KEY_SHOW_PROFILE   = "show_profile";
    public static final String CLOUD_APP_KEY_PKG_NAME       = "pkgName";
    public static final String CLOUD_APP_KEY_PKG_ANDROID    = "android";
    public static final String CLOUD_APP_KEY_CONFIG         = "config";
    public static final String CLOUD_APP_KEY_ORIENTATION         = "orientation";
    public static final String CLOUD_APP_KEY_PLAYER_ACCOUNTS = "playerAccounts";
    public static final String MODE_APP_BOX      = "cloudapp-box";
    public static final String MODE_APP_PHONE    = "cloudapp-phone";

    public static final String ANDROID_DEV_TYPE  = "android-sdk";

    /*启动云应用方法: start - 启动游戏，可能会排队(用队列参数决定)，join - 加入流等待指令*/
    public static final String      CLOUD_APP_LAUNCH_METHOD                     = "method";
    /**
     * The three values for the method key; only start and join are described by the comment above.
     */
    public static final String      CLOUD_APP_LAUNCH_METHOD_START               = "start";
    public static final String      CLOUD_APP_LAUNCH_METHOD_JOIN                = "join";
    public static final String      CLOUD_APP_LAUNCH_METHOD_CLOUD_PHONE         = "joinTelriBex";
    /* wokermode */
    public static final String      CLOUD_APP_LAUNCH_KEY_WORK_MODE     = "workmode";
    /* openapi */
    public static final String      CLOUD_APP_LAUNCH_KEY_SECRET_KEY		        = "secretKey";
    /* 访问授权码 */
    public static final String      CLOUD_APP_LAUNCH_KEY_ACCESS_TOKEN           = "accessToken";
    /* session, 唯一标识 */
    public static final String      CLOUD_APP_LAUNCH_KEY_ROOM_SESSION           = "roomSession";
    /*流迁排序*/
    public static final String      CLOUD_APP_LAUNCH_KEY_PKGS           = "pkgs";

    /*启动应用结果返回码: 0 表示请求成功，非0请求失败*/
    public static final String      CLOUD_APP_LAUNCH_KEY_CODE                   = "code";
    /**
     * With the code key these make up the top-level launch-result keys; a code of 0 equals
     * CLOUD_APP_RET_OK.
     */
    public static final String      CLOUD_APP_LAUNCH_KEY_DATA                   = "data";
    public static final String      CLOUD_APP_LAUNCH_KEY_ERROR                  = "error";
    public static final String      CLOUD_APP_LAUNCH_KEY_DETAILS            	= "details";

    public static final String      CLOUD_APP_LAUNCH_KEY_TOKEN                 = "token";
    public static final String      CLOUD_APP_LAUNCH_KEY_ROOM_PLAYER_SESSION    = "roomPlayerSession";
    public static final String      CLOUD_APP_LAUNCH_KEY_SDK                    = "sdk";
    public static final String      CLOUD_APP_LAUNCH_KEY_EXTERNAL               = "external";
    public static final String      CLOUD_APP_LAUNCH_KEY_INTERNAL               = "internal";
    public static final String      CLOUD_APP_LAUNCH_KEY_ADDRESS                = "address";
    /**
     * The IPv6 address sits under its own key beside address, so each form is read separately.
     */
    public static final String      CLOUD_APP_LAUNCH_KEY_ADDRESS_IPV6           = "address_ipv6";
    /**
     * Ports and types come in pairs with an a or a v prefix; the unprefixed names PORT and TYPE
     * map to the a strings, so the constant name alone does not show which of the pair is read.
     */
    public static final String      CLOUD_APP_LAUNCH_KEY_PORT                   = "aport";
    public static final String      CLOUD_APP_LAUNCH_KEY_V_PORT                 = "vport";
    public static final String      CLOUD_APP_LAUNCH_KEY_TYPE                   = "atype";
    public static final String      CLOUD_APP_LAUNCH_KEY_V_TYPE                 = "vtype";

    public static final String      CLOUD_APP_LAUNCH_KEY_BUILD_DEVICE           = "buildDevice";
    public static final String      CLOUD_APP_LAUNCH_KEY_MESSAGE                = "message";
    public static final String      CLOUD_APP_LAUNCH_KEY_IPTV_OR_OTT            = "iptvorott";
    /**
     * The role key takes one of the two values that follow, master or slave.
     */
    public static final String      CLOUD_APP_LAUNCH_KEY_ROLE                   = "role";
    public static final String      CLOUD_APP_LAUNCH_KEY_MASTER                 = "master";
    public static final String      CLOUD_APP_LAUNCH_KEY_SLAVE                  = "slave";

    public static final String      CLOUD_APP_LAUNCH_KEY_RTSA_SIGNATURE			  = "rtsaSignature";
    public static final String      CLOUD_APP_LAUNCH_KEY_VENC_TYPE  			  = "vencType";

    public static final String      CLOUD_APP_LAUNCH_KEY_ENABLE_CLIP_BOARD         = "enableClipBoard";

    /**
     * An action string, matched as a whole, so every sender and receiver must use this exact
     * value.
     */
    public static final String      CLOUD_APP_BROADCAST_ACTION_QUEUE     	   	  = "com.ixdevia.queue.action";


    /**
     * app_extras and app_params use snake_case while the keys just above use camelCase, so copy
     * the string rather than the pattern when adding keys.
     */
    public static final String      CLOUD_APP_LAUNCH_KEY_APP_EXTRAS        		  = "app_extras";
    public static final String      CLOUD_APP_LAUNCH_KEY_APP_PARAMS              = "app_params";
    public static final String      CLOUD_APP_LAUNCH_KEY_FROM                    = "from";
    public static final String      CLOUD_APP_LAUNCH_KEY_CLOUD_PHONE             = "telribex";
    public static final String      CLOUD_APP_LAUNCH_KEY_CLOUD_APP               = "cloudapp";

    /* permission object */
    public static final String      CLOUD_APP_CONFIG_KEY_CLASS_NAME            = "clazz";
    public static final String      CLOUD_APP_CONFIG_KEY_SCHEME                = "scheme";
    public static final String      CLOUD_APP_CONFIG_KEY_INTENTS               = "intents";
    public static final String      CLOUD_APP_CONFIG_KEY_KEEP_ALIVE            = "app_keepalive";

    /* permission json array */
    public static final String      CLOUD_APP_PERMISSION_CONTROL             = "control";
    /**
     * Entries that may appear in the permission array; secureInput is camelCase, the others are
     * single lowercase words.
     */
    public static final String      CLOUD_APP_PERMISSION_CAMERA              = "camera";
    public static final String      CLOUD_APP_PERMISSION_MICROPHONE          = "microphone";
    public static final String      CLOUD_APP_PERMISSION_SECUREINPUT         = "secureInput";

    public static final int			  CLOUD_APP_DEMARCATION_VERSION		  = 22115;

    public static final String      HARMONY_OS = "harmony";
    public static final String      ANDROID_OS = "Android";

    public static final String      CLOUD_APP_UTF_8             = "UTF-8";

    /**
     * Profiles form the range 0 to 3 with auto at 0, so an int field left at Java's default of 0
     * reads as auto.
     */
    public static final int         PROFILE_AUTO                = 0;
    public static final int         PROFILE_SPEED               = 1;
    public static final int         PROFILE_NORMAL              = 2;
    public static final int         PROFILE_HIGH                = 3;

    public static final int         WORK_MODE             = 1;

    public static final int         REQUEST_TIMEOUT             = 20000;
}
