/*
 * Drives the app from a script while Robolectric stands in for Android: run reads the file line by
 * line, and every line ends with idle and report. report is the one place that starts requested
 * services and prints changes, and the fields hold what it printed last, so only differences
 * appear. A security manager turns the app's exit into a recorded status that stops the script.
 */
package pelmevio.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import pelmevio.cloud.activity.PelmevioActivity;
import pelmevio.cloud.enums.AppNoticeTypeEnum;
import pelmevio.cloud.plugin.PelmevioPlugin;

/**
 * A run of the app for a person to watch. Robolectric plays Android; this class plays the host:
 * it starts the app, runs the services it asks for, opens PelmevioActivity and passes the page's
 * calls from the file -Dcalls=FILE, one a line: "action [json]" to PelmevioPlugin, "wait ms" to
 * let the main looper run, "tap" on the newest notification. After each line it prints what
 * changed. Its name keeps it out of mvn test: start it with mvn -q test -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    /**
     * Services created so far, by class name; a later start intent for the same class goes to the
     * same instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    private int startId;
    /**
     * Notifications seen by the last report, by id; kept as objects so a repost under the same id
     * counts as new.
     */
    private Map<Integer, Notification> shown = new HashMap<>();
    private Notification newest;
    private int broadcastsSeen;
    private MediaPlayer player;
    private String sound = "";
    private boolean vibrating;
    /**
     * Set by checkExit, which runs on whichever thread calls System.exit, hence volatile; once
     * set, no more lines run.
     */
    private volatile Integer exitStatus;

    @BeforeClass
    public static void logToStandardOutput() {
        ShadowLog.stream = System.out;
    }

    @Test
    public void run() throws Exception {
        for (AppNoticeTypeEnum type : AppNoticeTypeEnum.values()) {
            // Gives each notice sound a 2000 ms length and no preparation delay, since
            // ShadowMediaPlayer cannot prepare a data source it has no MediaInfo for.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(type.getUrl()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // This first report starts the services the application requested at launch, IFrontService
        // among them, before the screen opens.
        report();
        PelmevioActivity activity = Robolectric.buildActivity(PelmevioActivity.class).setup().get();
        // %08x prints the colour as eight hex digits, alpha first, such as fff2f3f8 for the grey
        // AppStartTest expects.
        System.out.printf("main screen open, navigation bar colour #%08x%n", activity.getWindow().getNavigationBarColor());
        PelmevioPlugin plugin = new PelmevioPlugin();
        // The app ends its process on a forced offline: the host ends the run instead.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Records the status and throws, so the exit does not end the JVM; the loop then
                // skips the remaining lines.
                exitStatus = status;
                throw new SecurityException("the host ends the run");
            }
        });
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
                if (line.trim().isEmpty() || exitStatus != null) {
                    continue;
                }
                System.out.println("> " + line);
                // Splits at the first run of whitespace, so "wait 500" gives wait and 500, and a
                // JSON argument keeps its inner spaces.
                String[] words = line.trim().split("\\s+", 2);
                try {
                    if ("wait".equals(words[0])) {
                        idle(Long.parseLong(words[1]));
                    } else if ("tap".equals(line.trim())) {
                        // Fires the tap intent of the notification report last saw as newest; a
                        // tap before any notification throws a NullPointerException, which the
                        // catch below reports.
                        newest.contentIntent.send();
                    } else {
                        // The argument array always has one element, null when the line has no
                        // JSON.
                        System.out.println("returned: " + plugin.execute(null, words[0], new String[]{words.length > 1 ? words[1] : null}));
                    }
                } catch (Exception e) {
                    System.out.println("skipped, can't read it: " + e);
                }
                // Runs whatever the call posted to the main looper before the changes are printed.
                idle(0);
                report();
            }
        } finally {
            System.setSecurityManager(null);
        }
        if (exitStatus != null) {
            System.out.println("the app ended its process, status " + exitStatus);
        }
    }

    /** Lets the main looper run for ms, its clock kept in step, and reports as it goes. */
    private void idle(long ms) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Advances the looper 10 ms for each 10 ms sleep, so app timers and outside threads see
        // about the same time pass; wait 100 gives about ten steps, fewer if sleeps overrun, and
        // the loop stops early on an exit.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && exitStatus == null; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            report();
        }
    }

    /** Starts the services asked for, and prints what changed since the last report. */
    private void report() throws Exception {
        Intent intent;
        // Drains every start request queued since the last report, including ones made by services
        // started here.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // The first start of a class builds and creates the service with that intent;
                // asSubclass throws if the class is not a Service.
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
            }
            services.get(name).onStartCommand(intent, 0, ++startId);
            System.out.println("service start: " + name);
        }
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            now.put(posted.getId(), notification);
            // Identity comparison: a notification prints when its id is new or a different object
            // was posted under it.
            if (shown.get(posted.getId()) != notification) {
                System.out.println("notification posted: id " + posted.getId() + ", " + notification.extras.getString(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
                if (newest == null || notification.when >= newest.when) {
                    newest = notification;
                }
            }
        }
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) {
                System.out.println("notification removed: id " + id);
            }
        }
        shown = now;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("activity started: " + intent.getComponent().getShortClassName());
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            Intent broadcast = broadcasts.get(broadcastsSeen);
            System.out.println("broadcast: " + broadcast.getAction() + " param " + broadcast.getStringExtra("param"));
        }
        String playing = "";
        if (player != null && player.isPlaying()) {
            // Matches the player's data source against each notice sound's URL; a source matching
            // none counts as no sound.
            for (AppNoticeTypeEnum type : AppNoticeTypeEnum.values()) {
                if (DataSource.toDataSource(type.getUrl()).equals(shadowOf(player).getDataSource())) {
                    playing = type.getUrl();
                }
            }
        }
        if (!playing.equals(sound)) {
            System.out.println(playing.isEmpty() ? "sound stopped" : "sound playing: " + playing);
            sound = playing;
        }
        // Prints only when vibration starts, with the length the vibrator was asked for.
        if (shadowOf(vibrator).isVibrating() && !vibrating) {
            System.out.println("vibrating " + shadowOf(vibrator).getMilliseconds() + " ms");
        }
        vibrating = shadowOf(vibrator).isVibrating();
    }
}
