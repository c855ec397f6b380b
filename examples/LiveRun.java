/*
 * Starts a local relay server and configures call signaling through MainActivity's method channel
 * handler, the way the UI layer would. It then starts CallSignalingService and, for the given
 * number of seconds, checks twice a second for new notifications and new lines in the diagnostics
 * log, printing each one once. The port and the run length come from system properties and default
 * to 8080 and 60. The relay has to be listening and the keystore provider installed before the
 * activity is configured, because configuring stores an encrypted token and starts signaling
 * against that relay.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import channel.ChannelCall;
import chat.vibeforge.notify.CallSignalingService;
import chat.vibeforge.notify.MainActivity;
import keystore.AndroidKeyStoreProvider;
import messaging.ReplyResult;
import relay.RelayServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Runs the app in Robolectric against the relay stand-in on 127.0.0.1 for -Dseconds, printing what it posts
// and logs. The UI layer's part is only configureCallSignaling through MainActivity's bridge.
@RunWith(RobolectricTestRunner.class)
public class LiveRun {
    @Test
    public void run() throws Exception {
        int port = Integer.getInteger("port", 8080);
        long seconds = Long.getLong("seconds", 60);
        RelayServer relay = new RelayServer(port, "relay-token");
        System.out.println("relay on http://127.0.0.1:" + port + ", token relay-token; running " + seconds + " s");
        // AppUtils.loadToken asks for the AndroidKeyStore keystore, so this provider has to be in
        // place before anything stores or reads the token.
        AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.notificationBridge.onMethodCall(new ChannelCall("configureCallSignaling",
                Map.of("baseUrl", "http://127.0.0.1:" + port, "accessToken", "relay-token")), new ReplyResult() {
                    public void success(Object result) { System.out.println("configureCallSignaling: ok"); }
                    public void error(String code, String message, Object details) { System.out.println("error " + code); }
                    public void notImplemented() { }
                });
        // The service is started by hand with start id 1, because under Robolectric the service
        // start the bridge asks for is only recorded and never run.
        Robolectric.buildService(CallSignalingService.class).create().startCommand(0, 1);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        File log = new File(activity.getFilesDir(), "diagnostics/native-receiver.jsonl");
        Set<String> shown = new HashSet<>();
        int logLines = 0;
        // The loop checks every 500 ms until the deadline, so seconds=60 gives about 120 rounds;
        // because the sleep sits in the update clause, the first round runs at once.
        for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
                Notification n = posted.getNotification();
                String line = n.getChannelId() + " | " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
                // The key is the id plus the printed line, so a notification reposted under the
                // same id prints again only when its channel, title or text changed.
                if (shown.add(posted.getId() + line)) {
                    System.out.println("notification: " + line);
                }
            }
            // The whole file is read again each round, and a missing file reads as empty; logLines
            // counts the lines already printed, so only the newly appended ones print.
            List<String> lines = log.exists() ? Files.readAllLines(log.toPath()) : List.of();
            for (; logLines < lines.size(); logLines++) {
                System.out.println("log: " + lines.get(logLines));
            }
        }
        relay.stop();
    }
}
