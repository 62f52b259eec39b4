/*
 * Application object that starts the foreground service at launch, registers the
 * notification-click receiver, and holds one process-wide socket client in static fields.
 * startSocketClient and stopSocket work as a pair: the first builds the client only while
 * isSocketInit is false and then sets the flag, and the second tears the client down and clears
 * the flag so a later call can build a new one. Sound playback is set up and released together
 * with the socket.
 */
package pelmevio.cloud.application;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import pelmevio.cloud.constant.Constants;
import pelmevio.cloud.model.ServerInfo;
import pelmevio.cloud.service.IFrontService;
import pelmevio.cloud.socket.SocketIoClient;
import pelmevio.cloud.sound.SoundUtil;

import io.dcloud.application.DCloudApplication;

import reciver.NotificationClickReciver;

public class PelmevioApplication extends DCloudApplication {
    public static PelmevioApplication instance;
    static SocketIoClient socketIoClient;
    static volatile boolean isSocketInit;


    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before instance is set, so PelmevioPlugin must not read instance until onCreate has
        // returned.
        startFront();
        // Registered once: startFront runs again on each sendServerInfo.
        startBroadCastReciver();
        Log.d(TAG, "在application中启动socket");
        instance=this;
    }

    /**
     * Because of the flag check, the service is started only while no socket is running, so
     * repeated calls after login do nothing.
     */
    public void startFront() {
        //启动前端服务
        if (!isSocketInit) {
            startService(new Intent(this, IFrontService.class));
        }
    }

    private void startBroadCastReciver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.action);
        NotificationClickReciver notificationClickReciver = new NotificationClickReciver();
        // On Android 13 and later the receiver is registered as not exported, so only this app's
        // own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(notificationClickReciver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(notificationClickReciver, intentFilter);
        }
    }

    public static void startSocketClient(ServerInfo serverInfo) {
        if (!isSocketInit) {
            // IFrontService.instance must already be set, which needs the service started by
            // startFront to have run its onCreate.
            socketIoClient = new SocketIoClient(IFrontService.instance);
            socketIoClient.initSocket(serverInfo);
            isSocketInit = true;
            SoundUtil.init(serverInfo);
        }
    }

    public static void stopSocket() {
        // The null check makes repeated logouts harmless.
        if (socketIoClient != null) {
            socketIoClient.stop();
            socketIoClient = null;
            isSocketInit = false;
            SoundUtil.relase();
        }
    }


}
