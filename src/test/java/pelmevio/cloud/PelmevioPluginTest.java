/*
 * Runs the plugin's actions against a NoticeServer on two free local ports, one for the socket and
 * one for HTTP pushes, and checks results through the server's log and Robolectric's shadows.
 * Before each test the foreground service is started and the server log cleared, so packets and
 * awaitLogin see only that test's traffic. Pushes and logins take effect on other threads, so
 * assertions on them go through await, which idles the main looper until the condition holds.
 */
package pelmevio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.dcloud.common.util.JSUtil;
import io.socket.client.IO;
import io.socket.client.Socket;
import noticeserver.NoticeServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import pelmevio.cloud.activity.PelmevioActivity;
import pelmevio.cloud.constant.Constants;
import pelmevio.cloud.enums.AppNoticeTypeEnum;
import pelmevio.cloud.model.AppNoticeSetting;
import pelmevio.cloud.model.ServerInfo;
import pelmevio.cloud.plugin.PelmevioPlugin;
import pelmevio.cloud.service.IFrontService;
import pelmevio.cloud.socket.SocketIoClient;
import pelmevio.cloud.sound.SoundUtil;

/**
 * The plugin's actions as the page calls them, against the stand-in notice server on this
 * machine. The app's statics outlive a test, so each test logs out at its end.
 */
@RunWith(RobolectricTestRunner.class)
public class PelmevioPluginTest {
    /**
     * Fixed for the whole class: a test that restarts the server binds the new one to the same
     * ports so the app's client can reach it again.
     */
    private static int socketPort;
    private static int httpPort;
    private static NoticeServer server;

    private final PelmevioPlugin plugin = new PelmevioPlugin();
    private NotificationManager notificationManager;
    private MediaPlayer player;

    @BeforeClass
    public static void startServer() throws Exception {
        socketPort = freePort();
        httpPort = freePort();
        // Set before any test calls the plugin, pointing its socket and HTTP URLs at the local
        // server.
        System.setProperty("pelmevio.socket.url", "http://localhost:" + socketPort);
        System.setProperty("pelmevio.http.url", "http://localhost:" + httpPort + "/system/");
        server = new NoticeServer(socketPort, httpPort);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startService() {
        Application app = RuntimeEnvironment.getApplication();
        // Starts the foreground service from the start intent the fresh application queued at
        // launch.
        Robolectric.buildService(IFrontService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (AppNoticeTypeEnum type : AppNoticeTypeEnum.values()) {
            // Each notice sound lasts 2000 ms; the looping test below depends on that length.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(type.getUrl()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // Keeps the most recent MediaPlayer, the one the sound assertions inspect.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        server.log.clear();
    }

    @After
    public void loginOut() {
        plugin.execute(null, "loginOut", new String[0]);
    }

    @Test
    public void sendServerInfoLogsInOnceAndRepostsTheNoticeInTheLocalesLanguage() throws Exception {
        String answer = sendServerInfo("s3", "t3", "en");
        assertEquals(JSUtil.wrapJsVar("success", true), answer);
        JSONObject login = awaitLogin("s3");
        assertEquals("t3", login.getString("tag"));
        assertEquals("c1", login.getString("companyId"));
        assertEquals("brand", login.getString("mobileBrand"));
        assertEquals("14", login.getString("osVersion"));
        assertEquals("agent", login.getString("userAgent"));
        // A first login is not an offline re-login; the reconnect test below expects true.
        assertFalse(login.getBoolean("isOffLineLogin"));
        // the service start that sendServerInfo asked for reaches the running service
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Nothing runs queued service starts here, so the test hands the intent to the running
        // instance with the next start id.
        IFrontService.instance.onStartCommand(start, 0, 2);
        assertEquals("running", foregroundText());

        sendServerInfo("s3", "t3", "zh_CHS");
        assertEquals("正在运行", foregroundText());
        Thread.sleep(1000); // time enough for a second client to log in
        // Still one type-1 packet after the second call: the same serverId did not log in again,
        // though the locale and notice text changed.
        assertEquals(1, packets(1).size());
    }

    @Test
    public void sendServerInfoRepostsTheNoticeBelowApi26Too() {
        // Pretends an API 25 device; SDK_INT goes back to 35 in finally because the field is
        // static and later tests read it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            // the service as it starts in a process on API 25
            IFrontService.notificationManager = null;
            IFrontService.instance.onStartCommand(null, 0, 2);
            sendServerInfo("s3b", "t3b", "en");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Checked after SDK_INT is restored; the notice reposted under API 25 still carries the en
        // text.
        assertEquals("running", foregroundText());
    }

    @Test
    public void loginAnswer001StartsHeartbeatAndRefreshAndADropLogsInAgain() throws Exception {
        sendServerInfo("s4", "t4", "");
        awaitLogin("s4");
        // Packet type 18 is the heartbeat and type 6 the refresh, both sent after the server
        // accepts the login.
        await("heartbeat", () -> packets(18).size() > 0);
        await("refresh", () -> packets(6).size() > 0);

        // Stopping and recreating the server on the same ports drops the connection; the new
        // server's log must then show a login flagged isOffLineLogin.
        server.stop();
        server = new NoticeServer(socketPort, httpPort);
        assertTrue(awaitLogin("s4").getBoolean("isOffLineLogin"));
    }

    @Test
    public void aLoginAnsweredWithAnotherCodeIsDisconnected() {
        // The tag is left out of this login, and the server must then log a disconnect.
        sendServerInfo("s4b", null, "");
        await("disconnect", () -> server.log.contains("disconnect null null"));
        // no heartbeat or refresh thread is left running
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A Thread subclass nested in SocketIoClient that is still alive here fails the test.
            assertNotSame(SocketIoClient.class, thread.getClass().getEnclosingClass());
        }
    }

    @Test
    public void pushedNoticesPostNotificationsAndPlayTheirSound() throws Exception {
        sendServerInfo("s5", "t5", "");
        awaitLogin("s5");
        Vibrator vibrator = (Vibrator) IFrontService.instance.getSystemService(Context.VIBRATOR_SERVICE);

        // Type 2, not in front: posted under its own id, vibrates for 1000 ms and plays the
        // NEW_MESSAGE sound.
        push("s5", 12, 2, false);
        await("notification 12", () -> shadowOf(notificationManager).getNotification(12) != null);
        Notification notice = shadowOf(notificationManager).getNotification(12);
        assertEquals("title 12", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("content 12", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        assertPlaying(AppNoticeTypeEnum.NEW_MESSAGE);

        // isFront true: the sound of type 3 plays but no notification 14 is posted.
        push("s5", 14, 3, true);
        await("sound of type 3", () -> isPlaying(AppNoticeTypeEnum.NEW_VISITOR));
        assertNull(shadowOf(notificationManager).getNotification(14));

        // Type 5 is posted under the negated id, -13, and not under 13.
        push("s5", 13, 5, false);
        await("notification -13", () -> shadowOf(notificationManager).getNotification(-13) != null);
        assertNull(shadowOf(notificationManager).getNotification(13));
    }

    @Test
    public void tappingANotificationOpensTheMainScreenAndHandsTheVisitorParamToThePage() throws Exception {
        sendServerInfo("s6", "t6", "");
        awaitLogin("s6");
        push("s6", 16, 2, false);
        push("s6", 17, 3, false);
        await("notification 17", () -> shadowOf(notificationManager).getNotification(17) != null);
        Application app = RuntimeEnvironment.getApplication();
        // Cleared so only broadcasts caused by the tap are counted below.
        shadowOf(app).clearBroadcastIntents();

        shadowOf(notificationManager).getNotification(16).contentIntent.send();
        // Delivers the broadcast the tap sent, which Robolectric queues on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> toPage = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (Constants.JS_NOTIFICATION_ACTION.equals(broadcast.getAction())) {
                toPage.add(broadcast);
            }
        }
        assertEquals(1, toPage.size());
        JSONObject param = JSON.parseObject(toPage.get(0).getStringExtra("param"));
        // The page param comes from notice 16 of type 2: visitorId is the noticeId, messageType
        // the string 1, accid as pushed.
        assertEquals(16, param.getIntValue("visitorId"));
        assertEquals("1", param.getString("messageType"));
        assertEquals("a16", param.getString("accid"));
        assertEquals(PelmevioActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(notificationManager).getNotification(-1).contentIntent.send();
        assertEquals(PelmevioActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedOfflineRemovesTheForegroundNotificationAndExits() throws Exception {
        sendServerInfo("s7", "t7", "");
        awaitLogin("s7");
        List<Integer> exits = new ArrayList<>();
        // Turns System.exit into a recorded status and an exception, so the forced offline does
        // not end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit kept from ending the test run");
            }
        });
        // another device logs in under the same serverId
        IO.Options options = new IO.Options();
        // forceNew gives this socket its own connection instead of sharing the app's, so the
        // server sees two clients.
        options.forceNew = true;
        Socket other = IO.socket("http://localhost:" + socketPort, options);
        String login = new JSONObject().fluentPut("serverId", "s7").fluentPut("tag", "t7b").toJSONString();
        // The login goes out as an im event whose data field is itself a JSON string, the same
        // shape packets and awaitLogin read back.
        other.on(Socket.EVENT_CONNECT, args -> other.emit("im",
                new JSONObject().fluentPut("type", 1).fluentPut("data", login).toJSONString()));
        try {
            other.connect();
            await("exit", () -> !exits.isEmpty());
        } finally {
            // The hook is removed and the socket closed even when the exit never comes.
            System.setSecurityManager(null);
            other.close();
        }
        // The app exits with status 1, and its foreground notification -1 is gone.
        assertEquals(1, (int) exits.get(0));
        assertNull(shadowOf(notificationManager).getNotification(-1));
    }

    @Test
    public void loginOutDisconnectsAndALaterSendServerInfoLogsInAgain() {
        sendServerInfo("s8", "t8", "");
        awaitLogin("s8");
        plugin.execute(null, "loginOut", new String[0]);
        await("disconnect", () -> server.log.contains("disconnect s8 t8"));
        // Logging out leaves the foreground notification in place with its text unchanged.
        assertEquals("正在运行", foregroundText());

        // Cleared so awaitLogin finds the new login and not the first one.
        server.log.clear();
        sendServerInfo("s8", "t8", "");
        awaitLogin("s8");
    }

    @Test
    public void updateNoticeSettingChangesTheLoadedEntryForTheNextNotice() throws Exception {
        sendServerInfo("s9", "t9", "");
        awaitLogin("s9");
        // Changes the setting before the push; the type-1 notice below then plays the NEW_VISITOR
        // URL.
        updateNoticeSetting("{\"noticeType\":0,\"sound\":\"门铃声\",\"duration\":3,\"isShake\":false,\"isOpen\":true}");
        try {
            push("s9", 20, 1, true);
            await("sound of type 1", () -> isPlaying(AppNoticeTypeEnum.NEW_VISITOR));
        } finally {
            // back to the server's type-1 entry
            updateNoticeSetting("{\"noticeType\":0,\"sound\":\"默认\",\"duration\":3,\"isShake\":false,\"isOpen\":true}");
        }
    }

    @Test
    public void playTakesTheMatchingTypeElseTheDefaultAndLoopsToCoverTheDuration() {
        ServerInfo info = new ServerInfo();
        info.setToken("token");
        // Only the token is set; SoundUtil plays below without any login.
        SoundUtil.init(info);
        Looper looper = Looper.getMainLooper();

        SoundUtil.play(2);
        assertPlaying(AppNoticeTypeEnum.NEW_MESSAGE);
        // type 7 has no entry: the type-1 entry (默认, 3 s) plays, twice over the 2 s sound
        SoundUtil.play(7);
        assertPlaying(AppNoticeTypeEnum.VISITOR_CONTACT);
        // The 3 s entry needs two plays of the 2 s sound, ending at 4 s: at 3.5 s the second play
        // is running, and by 4.5 s it has stopped.
        shadowOf(looper).idleFor(Duration.ofMillis(3500));
        assertTrue(player.isPlaying());
        shadowOf(looper).idleFor(Duration.ofMillis(1000));
        assertFalse(player.isPlaying());

        // no other test uses type 4
        AppNoticeSetting noUrl = new AppNoticeSetting();
        noUrl.setType(4);
        noUrl.setSound("无");
        noUrl.setDuration(1);
        SoundUtil.updateAppNoticeSetting(noUrl);
        SoundUtil.play(4);
        assertFalse(player.isPlaying());
    }

    private String sendServerInfo(String serverId, String tag, String locale) {
        // fastjson leaves null values out by default, so a null tag is absent from the JSON rather
        // than sent as null; the other fields are fixed values the login assertions check.
        JSONObject info = new JSONObject().fluentPut("serverId", serverId).fluentPut("tag", tag)
                .fluentPut("companyId", "c1").fluentPut("mobileBrand", "brand").fluentPut("osVersion", "14")
                .fluentPut("userAgent", "agent").fluentPut("token", "token").fluentPut("locale", locale);
        return plugin.execute(null, "sendServerInfo", new String[]{info.toJSONString()});
    }

    private void updateNoticeSetting(String setting) {
        plugin.execute(null, "updateNoticeSetting", new String[]{setting});
    }

    private void push(String serverId, int noticeId, int noticeType, boolean isFront) throws Exception {
        JSONObject notice = new JSONObject().fluentPut("noticeId", noticeId).fluentPut("noticeType", noticeType)
                .fluentPut("noticeTitle", "title " + noticeId).fluentPut("noticeContent", "content " + noticeId)
                .fluentPut("accid", "a" + noticeId).fluentPut("isFront", isFront);
        // The local server takes a notice as a POST of its JSON to /notice/ plus the serverId, and
        // the 200 check fails the test at once if it was refused.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/notice/" + serverId).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(notice.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    private String foregroundText() {
        // The foreground notification is posted under id -1.
        return shadowOf(notificationManager).getNotification(-1).extras.getString(Notification.EXTRA_TEXT);
    }

    private List<JSONObject> packets(int type) {
        List<JSONObject> packets = new ArrayList<>();
        for (String line : server.log) {
            // Only log lines starting with "im " are packets; anything else, such as disconnect
            // entries, is skipped.
            JSONObject packet = line.startsWith("im ") ? JSON.parseObject(line.substring(3)) : null;
            if (packet != null && packet.getIntValue("type") == type) {
                packets.add(packet);
            }
        }
        return packets;
    }

    private JSONObject awaitLogin(String serverId) {
        // Waits for the first type-1 packet; its data field holds the login as a second JSON
        // string.
        await("login of " + serverId, () -> !packets(1).isEmpty());
        JSONObject login = JSON.parseObject(packets(1).get(0).getString("data"));
        assertEquals(serverId, login.getString("serverId"));
        return login;
    }

    private boolean isPlaying(AppNoticeTypeEnum sound) {
        // The player counts only while playing and only with that sound's URL as its data source.
        return player.isPlaying() && DataSource.toDataSource(sound.getUrl()).equals(shadowOf(player).getDataSource());
    }

    private void assertPlaying(AppNoticeTypeEnum sound) {
        assertTrue(sound + " playing", isPlaying(sound));
    }

    private static void await(String what, BooleanSupplier condition) {
        // Polls for up to 10 s, idling the main looper each round so tasks posted to it can run,
        // then sleeping 20 ms.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // await declares no checked exceptions, so an interrupt fails the test as an
                // AssertionError.
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket closes at once so the server can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
