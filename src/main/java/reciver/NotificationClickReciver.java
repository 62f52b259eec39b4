package reciver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import pelmevio.cloud.activity.PelmevioActivity;
import pelmevio.cloud.constant.Constants;

import java.util.Date;

/**
 * Handles a tap on the notification by handing its param on to the page and opening
 * PelmevioActivity.
 */
public class NotificationClickReciver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TAG", "收到点击通知栏通知");
        broadCastToJs(intent.getExtras().getString(Constants.PARAM), context);
        Log.d("TAG", "广播接收者接受的数据为:" + new Date().getTime());

        // The param reaches the page by broadcast; the activity opens the same way whatever the
        // notification held.
        Intent activityIntent = new Intent(context, PelmevioActivity.class);
        // A non-activity context needs a new task to start an activity
        if(!(context instanceof Activity)) {
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(activityIntent);
    }

    private void broadCastToJs(String data, Context context) {
        Intent jsnotificationIntent = new Intent(Constants.JS_NOTIFICATION_ACTION);
        jsnotificationIntent.putExtra(Constants.PARAM, data);
        context.sendOrderedBroadcast(jsnotificationIntent, null);
    }
}
