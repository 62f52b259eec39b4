/*
 * Dispatches calls from the web page by action name. sendServerInfo parses the server info, makes
 * sure the foreground service is started, starts the socket once, and relabels the foreground
 * notification for the page's locale. loginOut stops the socket, and updateNoticeSetting parses a
 * new sound setting and hands it to SoundUtil. Only sendServerInfo returns a value to the page;
 * restart only logs, and it and every other action return null.
 */
package pelmevio.cloud.plugin;

import static android.content.ContentValues.TAG;
import static pelmevio.cloud.constant.Constants.LOGINI_OUT_ACTION_PLUGIN;
import static pelmevio.cloud.constant.Constants.RESTART_PLUGIN;
import static pelmevio.cloud.constant.Constants.SEND_SERVER_INFO_ACTION_PLUGIN;
import static pelmevio.cloud.constant.Constants.UPDATE_NOTICE_SETTING_PLUGIN;

import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import pelmevio.cloud.application.PelmevioApplication;
import pelmevio.cloud.model.AppNoticeSetting;
import pelmevio.cloud.model.ServerInfo;
import pelmevio.cloud.service.IFrontService;
import pelmevio.cloud.sound.SoundUtil;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IFeature;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import reciver.NotificationClickReciver;

/**
 * Entry point for JS calls: action names what the page calls and args carries its arguments.
 */
public class PelmevioPlugin implements IFeature {
    @Override
    public void init(AbsMgr absMgr, String s) {

    }

    @Override
    public String execute(IWebview iWebview, String action, String[] args) {
        Log.d(TAG, "接收到插件信息为:"+action);
        if (SEND_SERVER_INFO_ACTION_PLUGIN.equals(action)) {
            // args[0] is the ServerInfo as a JSON string.
            String param = args[0];
            Log.d(TAG, "接收到的js传的值: " + param);
            ServerInfo serverInfo = JSON.parseObject(param, ServerInfo.class);
            // startFront and startSocketClient both do nothing once the socket is up, so a second
            // call only updates the notification text.
            PelmevioApplication.instance.startFront();
            PelmevioApplication.startSocketClient(serverInfo);
            // Relies on IFrontService.instance having been set by the service's onCreate.
            IFrontService.instance.updateFrontNotification(serverInfo.getLocale());
            return JSUtil.wrapJsVar("success", true);
        } else if (LOGINI_OUT_ACTION_PLUGIN.equals(action)) {
            PelmevioApplication.stopSocket();
        } else if (UPDATE_NOTICE_SETTING_PLUGIN.equals(action)) {
            String param = args[0];
            Log.d(TAG, "接收到的声音变更为:"+param);
            AppNoticeSetting appNoticeSetting = JSON.parseObject(param, AppNoticeSetting.class);
            // The stored type is the page's noticeType plus one, so noticeType 0 becomes type 1.
            // The JSON must carry noticeType, since the null Integer from a missing key cannot be
            // added to.
            appNoticeSetting.setType(JSONObject.parseObject(param).getInteger("noticeType")+1);
            SoundUtil.updateAppNoticeSetting(appNoticeSetting);
        }else if(RESTART_PLUGIN.equals(action)){
            Log.i(TAG,"重启应用程序");
        }
        return null;
    }

    @Override
    public void dispose(String s) {

    }


    /**
     * Stops the socket and sound first, then takes the service out of the foreground and removes
     * its notification.
     */
    private void stopAllService() {
        PelmevioApplication.stopSocket();
        IFrontService.instance.stopForeground(true);
        Intent intent = new Intent(IFrontService.instance.getApplicationContext(), NotificationClickReciver.class);
        IFrontService.instance.getApplicationContext().stopService(intent);
    }
}
