/*
 * Constants shared by the client API: numeric result codes, menu ids, lifecycle states, key codes
 * and picture profiles. It also holds string keys used in launch data, app configuration and
 * permissions, plus a nested holder of stream-type names. It holds no state and no logic; its
 * values are compared with codes and keys that travel through TelriBexClient and its callbacks.
 */
package com.telribex.client.api;

/**
 * All members are static constants or the nested stream-type holder, so callers refer to them
 * through the class name. The profile levels run 0 to 3, from PROFILE_AUTO to PROFILE_HIGH, which
 * is the int range that TelriBexClient.setProfile takes.
 */
public final class TelriBexConst {

    //通用错误码
    public static final int CLOUD_PHONE_RET_OK = 0;
    /**
     * General result codes form one block from 100000 to 100011. CLOUD_PHONE_RET_OK, 0, is the
     * only success value, so a check for a nonzero code separates every failure here from success.
     */
    public static final int CLOUD_PHONE_RET_INTERNAL_ERROR = 100000;
    public static final int CLOUD_PHONE_RET_INVALID_PARAMS = 100001;
    public static final int CLOUD_PHONE_RET_INVALID_TOKEN = 100002;
    public static final int CLOUD_PHONE_RET_INVALID_VERSION = 100003;
    public static final int CLOUD_PHONE_RET_GAME_NOT_FOUND = 100004;

    /**
     * 游戏拉起失败
     */
    public static final int CLOUD_PHONE_RET_GAME_LAUNCH_FAIL = 100005;
    public static final int CLOUD_PHONE_RET_EXPIRED = 100006;
    public static final int CLOUD_PHONE_RET_QUIT_QUEUE = 100007;
    public static final int CLOUD_PHONE_RET_USER_EXIT = 100008;
    public static final int CLOUD_PHONE_RET_DUPLICATE_USER = 100009;
    public static final int CLOUD_PHONE_RET_STOP_STREAMING = 100010;
    public static final int CLOUD_PHONE_RET_KICKED = 100011;

    //网络错误码
    public static final int CLOUD_PHONE_RET_NETWORK_NOT_AVAILABLE = 110000;
    /**
     * Network codes start a separate block at 110000, so integer division by 10000 tells the
     * groups apart. For example, 100005 / 10000 = 10 for a general code, while 110003 / 10000 = 11
     * for a network code.
     */
    public static final int CLOUD_PHONE_RET_CONNECT_ERROR = 110001;
    public static final int CLOUD_PHONE_RET_REQUEST_ERROR = 110002;
    public static final int CLOUD_PHONE_RET_DROPLINE = 110003;
    public static final int CLOUD_PHONE_RET_HEARTBEAT_TIMEOUT = 110004;
    public static final int CLOUD_PHONE_RET_ADMIN_EXIT = 110005;
    public static final int CLOUD_PHONE_RET_STRM_SERVER_ERROR = 110006;

    /**
     * Menu ids are not contiguous: 2001, 2005, then 2007 to 2009. They are ints, like the menuId
     * parameter of TelriBexClient.Callback.onMenuOnClick, so a switch over them should not assume
     * a dense range.
     */
    public static final int CLOUD_PHONE_MENU_SHARE = 2001;

    public static final int CLOUD_PHONE_MENU_UPLOAD = 2005;

    /**
     * 切换画质，超清画质
     */
    public static final int CLOUD_PHONE_MENU_SWITCH_MOD_PRO = 2007;

    /**
     * 切换画质，标准画质
     */
    public static final int CLOUD_PHONE_MENU_SWITCH_MOD_DEFAULT = 2008;

    /**
     * 权限分配列表
     */
    public static final int CLOUD_PHONE_MENU_CONTROL_LIST = 2009;

    /**
     * Lifecycle states run from 4001 to 4006 in the order of an Android activity's create, start,
     * resume, pause, stop and destroy. They are ints, like the state parameter of
     * TelriBexClient.Callback.lifecycle.
     */
    public static final int CLOUD_PHONE_LIFECYCLE_CREATE = 4001;

    public static final int CLOUD_PHONE_LIFECYCLE_START = 4002;

    public static final int CLOUD_PHONE_LIFECYCLE_RESUME = 4003;

    public static final int CLOUD_PHONE_LIFECYCLE_PAUSE = 4004;

    public static final int CLOUD_PHONE_LIFECYCLE_STOP = 4005;

    /**
     * Destroy is the last value, 4006. Any value outside 4001 to 4006 matches none of these
     * lifecycle states.
     */
    public static final int CLOUD_PHONE_LIFECYCLE_DESTROY = 4006;

    /**
     * 点击按钮的 key code：主页按钮 ID
     */
    public static final int CLOUD_PHONE_KEYCODE_HOME = 303;

    /**
     * 点击按钮的 key code：返回按钮 ID
     */
    public static final int CLOUD_PHONE_KEYCODE_BACK = 304;

    /**
     * 云真机固定 mode 参数
     */
    public static final String MODE_CLOUD_PHONE = "telribex-phone";

    /**
     * 应用/游戏运行码
     */
    public static final String CLOUD_APP_LAUNCH_KEY_CODE = "code";

    /**
     * 应用/游戏运行数据
     */
    public static final String CLOUD_APP_LAUNCH_KEY_DATA = "data";

    /**
     * 错误原因说明
     */
    public static final String CLOUD_APP_LAUNCH_KEY_ERROR = "error";

    /**
     * 更详细的错误说明
     */
    public static final String CLOUD_APP_LAUNCH_KEY_DETAILS = "details";

    /**
     * 用户身份认证 token
     */
    public static final String CLOUD_APP_LAUNCH_KEY_TOKEN = "token";

    /**
     * 用户合流 token
     */
    public static final String CLOUD_APP_LAUNCH_KEY_ROOM_PLAYER_SESSION = "roomPlayerSession";

    /**
     * 用户合流 token
     */
    public static final String CLOUD_APP_LAUNCH_KEY_ROOM_SESSION = "roomSession";

    /**
     * 云服务 SDK 设备信息
     */
    public static final String CLOUD_APP_LAUNCH_KEY_SDK = "sdk";

    /**
     * Extern code environment
     */
    public static final String CLOUD_APP_LAUNCH_KEY_EXTERNAL = "external";

    /**
     * Intern code environment
     */
    public static final String CLOUD_APP_LAUNCH_KEY_INTERNAL = "internal";

    /**
     * audio type
     */
    public static final String CLOUD_APP_LAUNCH_KEY_A_TYPE = "atype";

    /**
     * video type
     */
    public static final String CLOUD_APP_LAUNCH_KEY_V_TYPE = "vtype";

    /**
     * 环境标识
     */
    public static final String CLOUD_APP_LAUNCH_KEY_BUILD_DEVICE = "buildDevice";

    /**
     * The constant name lacks the LAUNCH infix of its neighbours, but its value is an ordinary
     * string key like the others.
     */
    public static final String CLOUD_APP_KEY_EXPIRED_TIME = "maxTrialTime";

    /**
     * 设备信息 message
     */
    public static final String CLOUD_APP_LAUNCH_KEY_MESSAGE = "message";

    /**
     * 云端地址
     */
    public static final String CLOUD_APP_LAUNCH_KEY_ADDRESS = "address";

    /**
     * 云端 IPV6 地址
     */
    public static final String CLOUD_APP_LAUNCH_KEY_ADDRESS_IPV6 = "address_ipv6";

    /**
     * 云端端口
     */
    public static final String CLOUD_APP_LAUNCH_KEY_PORT = "aport";

    /**
     * Key for the video port. It pairs with the audio port key "aport" declared above.
     */
    public static final String CLOUD_APP_LAUNCH_KEY_V_PORT = "vport";

    /**
     * player role, "slave" or "master"
     */
    public static final String CLOUD_APP_LAUNCH_KEY_ROLE = "role";

    /**
     * These are the two values defined for the "role" key. Comparisons should use these constants,
     * because the role key itself is only a string name.
     */
    public static final String CLOUD_APP_LAUNCH_KEY_MASTER = "master";

    public static final String CLOUD_APP_LAUNCH_KEY_SLAVE = "slave";

    /**
     * app 画面宽度
     */
    public static final String CLOUD_APP_LAUNCH_KEY_WIDTH = "screen_width";

    /**
     * app 画面高度
     */
    public static final String CLOUD_APP_LAUNCH_KEY_HEIGHT = "screen_height";

    /**
     * 自由 aspect
     */
    public static final String CLOUD_APP_LAUNCH_KEY_FREE_ASPECT = "free_aspect";

    /**
     * 信令地址
     */
    public static final String CLOUD_APP_LAUNCH_KEY_TRACE_URL = "trace_url";

    /**
     * 信令 token
     */
    public static final String CLOUD_APP_LAUNCH_KEY_TRACE_TOKEN = "trace_token";

    /**
     * 游戏画质等级
     */
    public static final String CLOUD_APP_LAUNCH_KEY_PROFILE_LEVEL = "profileLevel";

    /**
     * 实例 ID
     */
    public static final String CLOUD_APP_LAUNCH_KEY_INSTANCE_ID = "instanceId";

    /**
     * 画质等级类型
     */
    public static final String CLOUD_APP_LAUNCH_KEY_PROFILE_TYPE = "_profile_type";

    /**
     * 应用信息 JSONObject
     */
    public static final String CLOUD_APP_LAUNCH_KEY_APP_EXTRAS = "app_extras";

    /**
     * These three keys belong to the CLOUD_APP_CONFIG group, separate from the launch keys above.
     * Their values, "clazz", "scheme" and "intents", must be matched exactly as written.
     */
    public static final String CLOUD_APP_CONFIG_KEY_CLASS_NAME = "clazz";

    public static final String CLOUD_APP_CONFIG_KEY_SCHEME = "scheme";

    public static final String CLOUD_APP_CONFIG_KEY_INTENTS = "intents";

    /**
     * 应用保活的时长
     */
    public static final String CLOUD_APP_CONFIG_KEY_KEEP_ALIVE = "app_keepalive";

    /**
     * 应用权限 - 控制
     */
    public static final String CLOUD_APP_PERMISSION_CONTROL = "control";

    /**
     * 云游应用权限 - 摄像头
     */
    public static final String CLOUD_APP_PERMISSION_CAMERA = "camera";

    /**
     * 云游应用权限 - 麦克风
     */
    public static final String CLOUD_APP_PERMISSION_MICROPHONE = "microphone";

    /**
     * 云游应用权限 - 安全输入
     */
    public static final String CLOUD_APP_PERMISSION_SECUREINPUT = "secureInput";

    /**
     * 应用端流类型
     */
    public static class CLOUD_APP_SWITCH_STREAM_TYPE {
        /**
         * 应用当前无流
         */
        public static final String DATA = "DATA";

        /**
         * 应用当前是视频流
         */
        public static final String VIDEO = "VIDEO";

        /**
         * 应用当前是音频流
         */
        public static final String AUDIO = "AUDIO";

        /**
         * 应用当前是音视频组合流
         */
        public static final String BOTH = "BOTH";
    }

    /**
     * 自适应码率
     */
    public static final int PROFILE_AUTO = 0;

    /**
     * 节省流量
     */
    public static final int PROFILE_SPEED = 1;

    /**
     * 标清
     */
    public static final int PROFILE_NORMAL = 2;

    /**
     * 高清
     */
    public static final int PROFILE_HIGH = 3;

    /**
     * 应用启动时是否隐藏流
     */
    public static final String CLOUD_APP_HIDE_STREAM_AT_START_UP = "showStreamAtStartUp";
}
