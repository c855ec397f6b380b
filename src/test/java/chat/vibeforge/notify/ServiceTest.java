/*
 * Starts CallSignalingService the way Robolectric starts a service and checks the service against
 * an in-process RelayServer on a loopback port. Each test that needs a working service first calls
 * configure, which builds MainActivity and sends a configureCallSignaling call through its
 * notificationBridge with the relay URL and token. Then start creates the service and sends it a
 * start command. The assertions read three sources: the shadow NotificationManager for channels
 * and posted notifications, the relay's own records of receipts and call status, and the JSONL
 * diagnostics file the service appends to. Background work is waited for by polling await with a
 * deadline, because the pollers run on the service's executor threads, not on a looper the test
 * can idle.
 */
package chat.vibeforge.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import channel.ChannelCall;
import keystore.AndroidKeyStoreProvider;
import relay.RelayServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// The service started as Android starts it, after the UI layer configured it, against the relay stand-in.
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    RelayServer relay;
    Application app;
    NotificationManager manager;
    /**
     * Set only by start; tearDown uses it to destroy the service.
     */
    ServiceController<CallSignalingService> controller;

    @Before
    public void setUp() throws Exception {
        // Robolectric has no AndroidKeyStore provider. install adds this one only when none is
        // registered, so running it before every test registers it once.
        AndroidKeyStoreProvider.install();
        // Port 0 lets the system pick a free port, which the tests read back through relay.port().
        // The token must match the accessToken that configure sends, or the relay answers every
        // request with 401.
        relay = new RelayServer(0, "relay-token");
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        // controller is still null when a test fails before start. The service is destroyed before
        // the relay stops.
        if (controller != null) {
            controller.destroy();
        }
        relay.stop();
    }

    void configure(String baseUrl) throws Exception {
        // The activity is created only so that its notificationBridge can take the configuration
        // call. The settings have to be in place before start, or the service stops itself, as
        // missingConfigStopsTheService shows.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.notificationBridge.onMethodCall(new ChannelCall("configureCallSignaling",
                Map.of("baseUrl", baseUrl, "accessToken", "relay-token")), new BridgeTest.Reply());
    }

    CallSignalingService start() {
        // The flags are 0 and the startId is 1. The first test later sends startId 2 to check a
        // repeated start.
        controller = Robolectric.buildService(CallSignalingService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Checks the condition every 50 ms for up to 15 s, then fails with an AssertionError naming
     * what was awaited. An exception thrown by the condition is not caught and ends the wait.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Returns null when nothing is posted under that id. The tests look messages and calls up by
     * the relay id's String.hashCode, so the service must post them under that number.
     */
    Notification posted(int id) {
        return shadowOf(manager).getNotification(id);
    }

    String log() throws Exception {
        File file = new File(app.getFilesDir(), "diagnostics/native-receiver.jsonl");
        // Gives "" until the first event is written, so contains() checks simply fail and keep
        // waiting instead of throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @Test
    public void startCreatesChannelsPostsForegroundAndStartsTwoPollersOnce() throws Exception {
        configure("http://127.0.0.1:" + relay.port());
        CallSignalingService service = start();
        for (String id : new String[]{"call_connection_v1", "incoming_calls_v1", "channel_notifications_v2"}) {
            assertNotNull(id, manager.getNotificationChannel(id));
        }
        // The incoming-call channel must be high importance. The first line above only checks that
        // all three channels exist.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("incoming_calls_v1").getImportance());
        assertEquals(CallSignalingService.FOREGROUND_NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        // A second start command must not add pollers. getTaskCount counts every task ever
        // submitted, so 2 also rules out a third task that started and then finished.
        controller.startCommand(0, 2);
        await("two pollers", () -> ((ThreadPoolExecutor) service.getExecutor()).getActiveCount() == 2);
        assertEquals(2, ((ThreadPoolExecutor) service.getExecutor()).getTaskCount());
        assertTrue(log().contains("\"outcome\":\"already_running\""));
    }

    @Test
    public void missingConfigStopsTheService() throws Exception {
        // configure is never called, so the service has neither a base URL nor a credential. The
        // logged outcome names both as missing.
        CallSignalingService service = start();
        await("stop", () -> shadowOf(service).isStoppedBySelf());
        assertTrue(log().contains("\"event\":\"service_config_missing\",\"outcome\":\"base_url_and_credential\""));
    }

    @Test
    public void messagesAfterTheBaselineArePostedAndReceiptedOnce() throws Exception {
        // Queued before the service starts, so it falls before the baseline and must never be
        // posted or receipted.
        String old = relay.queueNotification("Old", "before", "Ops");
        configure("http://127.0.0.1:" + relay.port());
        start();
        await("baseline", () -> app.getSharedPreferences("hutian_call_signaling", 0).getBoolean("notification_baseline_ready", false));
        String fresh = relay.queueNotification("Hello", "new message", "Team");
        await("receipt", () -> relay.receipts().contains(fresh));
        Notification message = posted(fresh.hashCode());
        assertEquals("Hello", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("new message", message.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Team", message.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertNull(posted(old.hashCode()));
        // The wait covers more poll cycles. A receipt count of exactly 1 shows that the fresh
        // message is not receipted again and that the old one never was.
        Thread.sleep(3_500);
        assertEquals(1, relay.receipts().size());

        // With notifications disabled, a new message is not posted under its own id. Instead a
        // hint appears under the fixed id 7011.
        shadowOf(manager).setNotificationsEnabled(false);
        String hidden = relay.queueNotification("Quiet", "x", "Ops");
        await("hint", () -> String.valueOf(posted(7011).extras.getString(Notification.EXTRA_TEXT)).contains("系统通知渠道未开启"));
        assertNull(posted(hidden.hashCode()));
    }

    @Test
    public void failingRelayIsLoggedOnceAMinute() throws Exception {
        // The port is read before stopping, so the service is pointed at a loopback port with
        // nothing listening, and every poll fails.
        int closedPort = relay.port();
        relay.stop();
        configure("http://127.0.0.1:" + closedPort);
        start();
        await("failure logged", () -> {
            try {
                return log().contains("notification_poll_failed");
            } catch (Exception e) {
                return false;
            }
        });
        Thread.sleep(3_500);
        // The -1 limit keeps empty pieces after a trailing match. Counting pieces minus one
        // therefore counts the occurrences: "a notification_poll_failed b" splits into 2 pieces,
        // which means 1 logged failure.
        assertEquals(1, log().split("notification_poll_failed", -1).length - 1);
    }

    @Test
    public void ringingCallIsPostedCancelledWhenRejectedAndExpiredSkipped() throws Exception {
        configure("http://127.0.0.1:" + relay.port());
        // A lifetime of -5 s gives an expiresAt already in the past. The service must skip this
        // call even though the relay still reports it as ringing.
        String expired = relay.startCall("Late", "Ops", -5);
        CallSignalingService service = start();
        String ringing = relay.startCall("Ann", "Ops", 60);
        await("call notification", () -> posted(ringing.hashCode()) != null);
        Notification call = posted(ringing.hashCode());
        assertEquals("Ann", call.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(call.extras.getString(Notification.EXTRA_TEXT).startsWith("Ops"));
        assertNotNull(call.fullScreenIntent);
        // Two actions are expected. The test relies on actions[0] being the reject action.
        assertEquals(2, call.actions.length);
        assertTrue(service.getRingingCallIds().contains(ringing));
        assertNull(posted(expired.hashCode()));

        // The notification's reject action goes through the manifest's receiver to the relay.
        call.actions[0].actionIntent.send();
        // The broadcast to the receiver runs on the main looper, which Robolectric only runs when
        // the test idles it.
        shadowOf(Looper.getMainLooper()).idle();
        await("rejected on the relay", () -> "rejected".equals(relay.callStatus(ringing)));
        await("cancelled", () -> posted(ringing.hashCode()) == null);
        // The relay then reports the call as no longer ringing, and it leaves the seen list.
        await("dropped from seen", () -> !service.getRingingCallIds().contains(ringing));
    }
}
