/*
 * Checks what launching the app does before the page calls anything: the application starts
 * IFrontService, which posts its running notice as the foreground notification and holds a wake
 * lock; the tap receiver is registered; a sound pool can be built; and the main screen colours its
 * navigation bar.
 */
package pelmevio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

import pelmevio.cloud.activity.PelmevioActivity;
import pelmevio.cloud.application.PelmevioApplication;
import pelmevio.cloud.constant.Constants;
import pelmevio.cloud.service.IFrontService;
import pelmevio.cloud.sound.SoundUtil;
import reciver.NotificationClickReciver;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartRunsTheForegroundServiceAndRegistersTheTapReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds the application class the manifest names, so this confirms
        // PelmevioApplication is the one in use.
        assertSame(PelmevioApplication.class, app.getClass());

        // Robolectric only queues requested services, so the test takes the queued start intent
        // and builds the service itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(IFrontService.class.getName(), started.getComponent().getClassName());
        IFrontService service = Robolectric.buildService(IFrontService.class, started).create().startCommand(0, 1).get();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification is posted under id -1, which PelmevioPluginTest also reads.
        Notification notification = shadowOf(manager).getNotification(-1);
        assertSame(notification, shadowOf(service).getLastForegroundNotification());
        assertEquals(Constants.COMMON_NOTICE_TITLE, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正在运行", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("pelmevio.cloud", notification.getChannelId());
        // The newest wake lock created in this run must still be held after startCommand.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            // Passes when any registered receiver is a NotificationClickReciver listening for
            // Constants.action.
            registered |= wrapper.getBroadcastReceiver() instanceof NotificationClickReciver
                    && wrapper.getIntentFilter().hasAction(Constants.action);
        }
        assertTrue(registered);
    }

    @Test
    public void buildSoundPoolGivesAPool() {
        assertNotNull(SoundUtil.buildSoundPool());
    }

    @Test
    public void mainScreenOpensWithTheLightGreyNavigationBar() {
        PelmevioActivity activity = Robolectric.buildActivity(PelmevioActivity.class).setup().get();
        // Color.rgb gives an opaque ARGB int, here 0xFFF2F3F8.
        assertEquals(Color.rgb(242, 243, 248), activity.getWindow().getNavigationBarColor());
    }
}
