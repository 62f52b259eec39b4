/*
 * Foreground service that keeps the process alive with a persistent notification and a partial
 * wake lock, and posts a notification for each visitor notice. Each start command creates the
 * channel, rebuilds the tap intent that opens PelmevioActivity, and calls startForeground with the
 * current text, while the wake lock is taken only once. The instance, the notification manager and
 * the tap intent are static so the plugin and socket code can reach them; they stay null until
 * onCreate and the first start command have run. Tapping a visitor notice broadcasts a JSON param
 * to the click receiver, and each notice plays its sound.
 */
package pelmevio.cloud.service;

import static android.content.ContentValues.TAG;
import static pelmevio.cloud.constant.Constants.CHANNEL_ID;
import static pelmevio.cloud.constant.Constants.CHANNEL_NAME;
import static pelmevio.cloud.constant.Constants.COMMON_NOTICE_CONTENT;
import static pelmevio.cloud.constant.Constants.COMMON_NOTICE_TITLE;
import static pelmevio.cloud.constant.Constants.DEFAULT_LOCALE;
import static pelmevio.cloud.constant.Constants.EN_COMMON_NOTICE_CONTENT;
import static pelmevio.cloud.constant.Constants.JS_BELL_ACTION;
import static pelmevio.cloud.constant.Constants.PARAM;
import static pelmevio.cloud.constant.Constants.action;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import pelmevio.cloud.R;
import pelmevio.cloud.activity.PelmevioActivity;
import pelmevio.cloud.enums.AppNoticeTypeEnum;
import pelmevio.cloud.model.NoticeMessage;
import pelmevio.cloud.sound.SoundUtil;

/**
 * 该服务类的目的就是保活（尽可能保持服务存活）
 */
public class IFrontService extends Service {

    /**
     * Set inside initNotification; both update methods depend on it.
     */
    public static NotificationManager notificationManager;
    private PowerManager.WakeLock wakeLock;//电源锁，保持CPU运行
    private PowerManager pm;
    public static PendingIntent pendingIntent;
    public static IFrontService instance;
    /**
     * The foreground and update calls share this id, so an update replaces the persistent
     * notification instead of adding one.
     */
    public static int NOTIFICATION_ID = -1;
    private boolean running = false;
    /**
     * The foreground notification's text, kept in the page's language for the next start command.
     */
    private String frontContent = COMMON_NOTICE_CONTENT;
    int times = 0;

    @Override
    public void onCreate() {
        instance = this;
        running = true;
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initNotification();
        acquireWakeLock();
        // The default return value asks the system to recreate the service after it is killed,
        // which then reposts the foreground notification.
        return super.onStartCommand(intent, flags, startId);
    }

    private void acquireWakeLock() {
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Wake locks are reference-counted by default, so this check keeps a single acquire per
        // service instance across repeated start commands, matched by the one release in
        // onDestroy.
        if (null == wakeLock) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "pelmevio:PostLocationService");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }

    private void releaseWakeLock() {
        if (null != wakeLock) {
            wakeLock.release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing running ends the keep-alive loop at its next five-second check.
        running = false;
        stopForeground(true);
        releaseWakeLock();
    }


    //保活线程，暂时未使用
    private void threadKeepAlive() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (running) {
                    try {
                        Thread.sleep(5 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        }.start();
    }


    private void initNotification() {
        Log.d(TAG, "初始化通知");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed, so repeating this on every
            // start command is harmless.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Must run before buildNotification, which reads the static pendingIntent set here.
        initIntent();
        Notification notification = buildNotification(COMMON_NOTICE_TITLE, frontContent, false, pendingIntent);
        startForeground(NOTIFICATION_ID, notification);
    }

    public void updateFrontNotification(String locale) {
        Log.d(TAG, "更新通知");
        String content = COMMON_NOTICE_CONTENT;
        // A null or empty locale keeps the Chinese text, and so does zh_CHS in any letter case;
        // any other value, such as en_US, gives the English text.
        if (locale != null && !"".equals(locale)) {
            if (!DEFAULT_LOCALE.equalsIgnoreCase(locale)) {
                content = EN_COMMON_NOTICE_CONTENT;
            }
        }
        frontContent = content;
        Notification notification = buildNotification(COMMON_NOTICE_TITLE, content , false, pendingIntent);
        // Needs notificationManager and pendingIntent from an earlier start command.
        notificationManager.notify(NOTIFICATION_ID, notification);

    }


    private void initIntent() {
        //此方法为点击通知后的方法
        Intent intent = new Intent(this, PelmevioActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across start commands.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Visitor notices are built to vanish on tap, the foreground one stays; times stays 0 in
     * this class.
     */
    private Notification buildNotification(String title, String content, boolean autoCancel, PendingIntent pendingIntent) {

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(autoCancel)       //设置通知可以点击消失掉
                .setWhen(System.currentTimeMillis()) //通知时间
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(pendingIntent)  //点击通知时触发
                .setNumber(times)
                .build();
    }

    public void updateVisitorNotification(NoticeMessage msg) {
        // Notices flagged as front get no system notification but still play their sound below.
        if (!msg.getIsFront()) {
            Integer id = msg.getNoticeId();
            // Type 5 notices negate the id, so notice 12 posts as -12 and does not replace another
            // type's notification with id 12; create gets the same negated request code.
            if (msg.getNoticeType()==5){
               id=-id;
            }
            PendingIntent pendingIntent = create(msg, id);
            Notification notification = buildNotification(msg.getNoticeTitle(), msg.getNoticeContent(), true, pendingIntent);
            Log.d(TAG, "要显示的通知内容为:" + msg.getNoticeContent());
            notificationManager.notify(id, notification);
        }
        SoundUtil.play(msg.getNoticeType());
    }


    private PendingIntent create(NoticeMessage msg, int requestCode) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setPackage(getPackageName());
        JSONObject param = new JSONObject();
        // visitorId carries the raw notice id, not the negated notification id.
        param.put("visitorId", msg.getNoticeId());
        Integer noticeType = msg.getNoticeType();
        // Codes 1 and 2 (VISITOR_CONTACT and NEW_MESSAGE) give messageType 1; every other type,
        // null included, gives 0, and the value is sent as a string.
        Integer messageType =
                AppNoticeTypeEnum.NEW_MESSAGE.getCode().equals(noticeType) || AppNoticeTypeEnum.VISITOR_CONTACT.getCode().equals(noticeType)
                        ? 1
                        : 0;
        param.put("messageType", "" + messageType);
        param.put("accid", msg.getAccid());
        Log.d(TAG, "要广播的值为:" + param.toJSONString());
        intent.putExtra(PARAM, param.toJSONString());
        // The request code is the notification's id, so each visitor notification keeps its own
        // param; FLAG_UPDATE_CURRENT renews it when a notice replaces that notification.
        return PendingIntent.getBroadcast(IFrontService.this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * setPackage limits delivery of the bell broadcast to receivers inside this app.
     */
    private void broadCastToJsBell(String param) {
        Log.e(TAG, "发送js端响铃消息");
        Intent intent = new Intent(JS_BELL_ACTION);
        intent.setPackage(getPackageName());
        intent.putExtra(PARAM, param);
        sendBroadcast(intent);
    }


}
