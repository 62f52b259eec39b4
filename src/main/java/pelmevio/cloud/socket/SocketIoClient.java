/*
 * Keeps an Android client logged in to a socket.io server over the "im" event and acts on the
 * messages the server pushes back. initSocket registers listeners and connects. Every connect
 * sends a login built from the ServerInfo, while connect errors, timeouts, disconnects and
 * reconnect attempts clear status and set isOffLineLogin for the next login. Incoming "im"
 * messages are dispatched on their integer type: a login reply, a visitor notice passed to the
 * service, or a forced-offline notice that can exit the process. The heartbeat and refresh threads
 * read status, which listener callbacks write, so the flags are volatile.
 */
package pelmevio.cloud.socket;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import pelmevio.cloud.constant.Constants;
import pelmevio.cloud.model.NoticeMessage;
import pelmevio.cloud.model.ServerInfo;
import pelmevio.cloud.service.IFrontService;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import static android.content.ContentValues.TAG;

/**
 * Holds one socket.io connection for this client. It logs in on every connect, and after the first
 * login reply of type 6 with code "001" it starts the heartbeat and refresh threads.
 */
public class SocketIoClient {

    /**
     * Assigned right after heartBeatThread in timerHeartBeat, so stop() treats a non-null
     * heartBeatThread as meaning both threads exist.
     */
    Thread refreshThread;

    Thread heartBeatThread;

    private Socket socket;

    //socket登录状态
    volatile boolean status =  false;

    //定时任务初始状态
    volatile boolean initStatus =  false;

    /**
     * Starts false and only stop() resets it, so the first login after construction or stop()
     * reports false, and any later login after a connection failure reports true.
     */
    volatile boolean isOffLineLogin = false;

    private IFrontService service;

    public SocketIoClient(IFrontService service) {
        this.service = service;
    }

    /**
     * All listeners are registered before connect(), so no early event is missed, and each closes
     * over serverInfo for logins and for the forced-offline tag check. A malformed SOCKET_URL is
     * caught and only logged, leaving socket unassigned.
     */
    public void initSocket(final ServerInfo serverInfo) {
        Log.d(TAG, "开始初始化socket");
        try {
            IO.Options options = new IO.Options();
            options.reconnection = true;
            options.forceNew = false;
            options.transports = new String[]{WebSocket.NAME};
            //设置重试间隔时间
            options.reconnectionDelay = 2000;
            //链接超时2s
            options.timeout = 2000;
            socket = IO.socket(Constants.SOCKET_URL, options);
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.d(TAG, "连接上了socket");
                    // status turns true on transport connect, before the server answers the login,
                    // so the refresh loop can switch to its 30 s pace ahead of that reply.
                    status = true;
                    login(serverInfo);
                }
            }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    status = false;
                    isOffLineLogin = true;
                    Log.e(TAG, "连接错误" + args[0]);
                }
            }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    status = false;
                    isOffLineLogin = true;
                    Log.e(TAG, "连接超时");
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    status = false;
                    isOffLineLogin = true;
                    Log.e(TAG, "断开连接");
                }
            }).on(Socket.EVENT_RECONNECT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    Log.d(TAG, "重连");
                    // Unlike the other handlers, this leaves isOffLineLogin as it is; the
                    // reconnecting event has already set it.
                    status = false;
                }
            }).on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e(TAG, "正在重连");
                    status = false;
                    isOffLineLogin = true;
                }
            }).on("im", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // args[0] must be a JSON string with an integer type. A cast or parse failure
                    // lands in the catch below, and the message is dropped.
                    String msg =  (String) args[0];
                    Log.d(TAG, "接收到im消息"+msg);
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        // Since timerHeartBeat ignores repeat calls, later successful type-6
                        // replies, such as after a reconnect, start no new threads.
                        if(6 == jsonObject.getInt("type")){
                            JSONObject data = jsonObject.getJSONObject("data");
                            String code = data.getString("code");
                            if(!Constants.SUCCESS_CODE.equals(code)){
                                Log.d(TAG, "原生socket登录失败");
                                // stop() disconnects, and no heartbeat or refresh starts.
                                stop();
                                return;
                            }
                            //启动心跳和刷新定时任务
                            timerHeartBeat();
                        }else if(29 == jsonObject.getInt("type")){
                            //服务器推送的通知
                            String data = jsonObject.getString("data");
                            Log.d(TAG, "服务器推送的消息为:"+data);
                            NoticeMessage noticeMessage = JSON.parseObject(data,NoticeMessage.class);
                            Log.d(TAG, "noticeMessage为:"+noticeMessage.getNoticeType());
                            service.updateVisitorNotification(noticeMessage);

                        }else if(7 == jsonObject.getInt("type")){
                            //强制下线，返回的tag与当前客户端不同时，关闭自己
                            com.alibaba.fastjson.JSONObject rejectClient = JSON.parseObject(jsonObject.getString("data"));
                            // Both code and tag come from the inner JSON string. A missing tag
                            // leaves tag null, so the equals call throws into the catch and
                            // nothing is terminated.
                            String code = rejectClient.getString("code");
                            String tag = rejectClient.getString("tag");
                            if(Constants.SUCCESS_CODE.equals(code)){
                                //终止应用
                                if(!tag.equals(serverInfo.getTag())){
                                    terminate();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            socket.connect();

        } catch (URISyntaxException e) {
            e.printStackTrace();
            Log.d(TAG, "socket报错");
        }
    }

    /**
     * Ends the heartbeat and refresh threads; synchronized like timerHeartBeat, so it never finds
     * one thread started and the other not yet. isOffLineLogin is reset so a later connect logs in
     * as a fresh login. initSocket must have run first, or socket is null.
     */
    public synchronized void stop() {
        if (heartBeatThread != null) {
            heartBeatThread.interrupt();
            refreshThread.interrupt();
        }
        socket.disconnect();
        status = false;
        isOffLineLogin = false;
    }

    /**
     * Removes the shared service instance's foreground notification and exits the process with
     * status 1 without calling stop(), so nothing after it runs.
     */
    public void terminate(){
        IFrontService.instance.stopForeground(true);
        System.exit(1);
    }

    //连接后，必须发送这条消息
    private void login(ServerInfo serverInfo) {
        // The envelope is type 1, and its data field holds the inner object serialized to a
        // string, not a nested object. Any exception, including a null socket, is only printed.
        try {
            JSONObject data = new JSONObject();
            data.put("serverId", serverInfo.getServerId());
            data.put("tag", serverInfo.getTag());
            data.put("loginType", 1);
            data.put("isFront", false);
            data.put("isOffLineLogin", isOffLineLogin);
            data.put("companyId", serverInfo.getCompanyId());
            data.put("isNativeSocket", true);
            data.put("osType", 0);
            data.put("mobileBrand",serverInfo.getMobileBrand());
            data.put("osVersion",serverInfo.getOsVersion());
            data.put("userAgent",serverInfo.getUserAgent());
            JSONObject pack = new JSONObject();
            pack.put("type", 1);
            pack.put("data", data.toString());
            socket.emit("im", pack.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * synchronized plus initStatus mean the two threads start at most once per instance. Both loop
     * until stop() interrupts them.
     */
    private synchronized void timerHeartBeat() {
        // initStatus is never reset, so after stop() a later successful login does not start the
        // loops again.
        if (!initStatus) {
            heartBeatThread = new Thread() {
                @Override
                public void run() {
                    // Both branches send the same type-18 heartbeat, so one goes out about every 5
                    // s whatever status is. An interrupt during the sleep ends the thread; one
                    // arriving while heartBeat runs leaves the flag set, so the next sleep throws
                    // at once.
                    while (true) {
                        //socket正常
                        if (status) {
                            //延时5s检查心跳
                            heartBeat();
                        } else {
                            //socket不正常
                            heartBeat();
                        }
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            };
            heartBeatThread.start();

            refreshThread = new Thread() {
                @Override
                public void run() {
                    // Sends a type-6 refresh, then sleeps 30 s if status was true or 5 s if not.
                    // status is read once per pass, so a change takes effect only after the
                    // current sleep.
                    while (true) {
                        //检查登录状态
                        if (status) {
                            //延时30s再刷新
                            refresh();
                            try {
                                Thread.sleep(30*1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                        } else {
                            //状态不可靠，每隔5s发送刷新消息
                            try {
                                refresh();
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                        }

                    }
                }
            };
            refreshThread.start();
            initStatus = true;
        }
    }



    //类型18的心跳，由于实现比较简单，放在这里了
    private void heartBeat(){
        // Emit and JSON failures are only printed, so the calling loop keeps running.
        try {
            JSONObject data = new JSONObject();
            data.put("type", 18);
            socket.emit("im", data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //类型6的刷新消息
    private void refresh(){
        try {
            JSONObject data = new JSONObject();
            data.put("type", 6);
            socket.emit("im", data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Formats local time as hours, minutes and seconds, e.g. 09:05:07, with a new SimpleDateFormat
     * per call, since that class is not thread-safe.
     */
    private String dateStr() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        return format.format(new Date());
    }
}
