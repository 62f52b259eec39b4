/*
 * Shared constants: the plugin action names matched by PelmevioPlugin, broadcast actions,
 * notification texts and channel, response codes, and server URLs.
 */
package pelmevio.cloud.constant;

public interface Constants {
    /**
     * Action of the notification-tap broadcast; the application's receiver filters on it and
     * IFrontService.create sets it on the tap intent.
     */
    String action = "android.intent.action.italkin";
    String LOGINI_OUT_ACTION_PLUGIN = "loginOut";
    String SEND_SERVER_INFO_ACTION_PLUGIN="sendServerInfo";
    String UPDATE_NOTICE_SETTING_PLUGIN = "updateNoticeSetting";
    String RESTART_PLUGIN="restart";

    String COMMON_NOTICE_TITLE = "italkin";
    String COMMON_NOTICE_CONTENT = "正在运行";
    String EN_COMMON_NOTICE_CONTENT = "running";
    String RECONNECTING = "正在重连";
    String CONNECTED = "通讯成功";
    String DISCONNECTED = "通讯断开";
    String CONNECTED_ERROR = "通讯错误";
    String CONNECTED_TIMEOUT = "通讯超时";
    String JS_BELL_ACTION = "android.intent.action.jsbell";
    String JS_NOTIFICATION_ACTION = "android.intent.action.jsnotification";
    String PARAM = "param";
    int HTTP_SUCCESS_CODE = 200;
    String APPLICATION_SUCCESS_CODE = "001";
    String SUCCESS_CODE = "001";
    /**
     * Locale for which the foreground notification keeps its Chinese text, compared without regard
     * to case; any other non-empty locale gets the English text.
     */
    String DEFAULT_LOCALE = "zh_CHS";
    String CHANNEL_ID = "pelmevio.cloud";
    String CHANNEL_NAME = "通知";
    /**
     * The Java system properties pelmevio.socket.url and pelmevio.http.url point these at another
     * server.
     */
    String SOCKET_URL = System.getProperty("pelmevio.socket.url", "https://api.service.example");
    String SYS_HTTP_URL = System.getProperty("pelmevio.http.url", "https://api.service.example/system/");
    /**
     * Built from SYS_HTTP_URL when the interface is initialised, so it also follows an overridden
     * property.
     */
    String QUERY_APP_SETTINGS = SYS_HTTP_URL+"appNotice";
}
