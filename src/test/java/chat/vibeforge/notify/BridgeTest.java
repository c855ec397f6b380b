/*
 * Robolectric tests that drive MainActivity's method channel handler with ChannelCall objects and
 * check what can be observed: stored preferences, the decrypted token, services started and
 * stopped, permission requests, activities started, launch extras and the diagnostics log. setUp
 * installs the keystore provider before it builds the activity, because the token is encrypted
 * with a keystore key. Each test gets a fresh activity and application from the runner.
 */
package chat.vibeforge.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import app.AppUtils;
import channel.ChannelCall;
import keystore.AndroidKeyStoreProvider;
import messaging.ReplyResult;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

// The UI layer's part: a ChannelCall to MainActivity's own bridge, a result that records the reply.
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * A result that records what it receives. value starts as "unanswered" so that a call still
     * waiting can be told apart from a success that answered null.
     */
    static final class Reply implements ReplyResult {
        Object value = "unanswered";
        String error;
        boolean notImplemented;

        public void success(Object result) { value = result; }
        public void error(String code, String message, Object details) { error = code; }
        public void notImplemented() { notImplemented = true; }
    }

    MainActivity activity;
    Application app;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the argument map from alternating keys and values, so an odd count throws on the last
     * key. A reply that comes later still shows "unanswered" when this returns.
     */
    Reply call(String method, String... keyValues) throws Exception {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put(keyValues[i], keyValues[i + 1]);
        }
        Reply reply = new Reply();
        activity.notificationBridge.onMethodCall(new ChannelCall(method, args), reply);
        return reply;
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and this is the same preference file that loadToken reads.
        return activity.getSharedPreferences("hutian_call_signaling", 0);
    }

    @Test
    public void launchFromMessageNotificationAndPlainLaunch() {
        MainActivity fromMessage = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("notification_id", "n1")).setup().get();
        // Only the launch with notification_id fills the notification map, and a plain launch
        // leaves both maps null.
        assertEquals("n1", fromMessage.initialNotificationIntent.get("notification_id"));
        assertNull(activity.initialNotificationIntent);
        assertNull(activity.initialCallIntent);
        MainActivity fromCall = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("call_id", "c1")).setup().get();
        // A call_id on its own is enough to show over the lock screen and turn the screen on.
        assertTrue(shadowOf(fromCall).getShowWhenLocked());
        assertTrue(shadowOf(fromCall).getTurnScreenOn());
    }

    @Test
    public void configureStoresEncryptedTokenAndStartsServiceThenStopRemovesIt() throws Exception {
        Reply reply = call("configureCallSignaling", "baseUrl", "http://127.0.0.1:1", "accessToken", "secret-token");
        // A successful configure answers null.
        assertNull(reply.value);
        assertEquals("http://127.0.0.1:1", prefs().getString("base_url", null));
        // The stored value must not contain the plain token, yet loadToken has to recover it
        // exactly.
        assertFalse(prefs().getString("access_token_ciphertext", "").contains("secret"));
        assertEquals("secret-token", AppUtils.loadToken(activity));
        // Configuring starts CallSignalingService, which Robolectric only records as a started
        // intent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallSignalingService.class.getName(), started.getComponent().getClassName());

        // Stopping clears both preference keys and stops the same service.
        call("stopCallSignaling");
        assertNull(prefs().getString("base_url", null));
        assertNull(prefs().getString("access_token_ciphertext", null));
        assertEquals(CallSignalingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void configureWithBlankArgumentIsRejected() throws Exception {
        // A blank base URL, or a call with no token, is refused with invalid_call_signaling, and
        // nothing is stored or started.
        Reply reply = call("configureCallSignaling", "baseUrl", " ", "accessToken", "t");
        assertEquals("invalid_call_signaling", reply.error);
        reply = call("configureCallSignaling", "baseUrl", "http://x");
        assertEquals("invalid_call_signaling", reply.error);
        assertNull(prefs().getString("base_url", null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void providerTokenIsStable() throws Exception {
        // Two calls have to return the same token, along with fixed provider and platform values.
        Map first = (Map) call("getProviderToken").value;
        Map second = (Map) call("getProviderToken").value;
        assertEquals("polling", first.get("provider"));
        assertEquals("android", first.get("platform"));
        assertNotNull(first.get("token"));
        assertEquals(first.get("token"), second.get("token"));
    }

    @Test
    public void notificationPermission() throws Exception {
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // When the permission is already granted, the answer comes back at once as true.
        assertEquals(Boolean.TRUE, call("requestNotificationPermission").value);
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        Reply reply = call("requestNotificationPermission");
        // After denial the call asks the system and leaves its result pending, so value still
        // holds the marker.
        assertEquals("unanswered", reply.value);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(activity.notificationPermissionRequestCode, request.requestCode);
        // Passing the denial back through the activity completes the pending reply with false.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Boolean.FALSE, reply.value);
        // A new screen, as Android answers one request at a time per activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new activity keeps its own pending request, and answering it with the same request
        // code and permissions completes it with true.
        Reply again = call("requestNotificationPermission");
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Boolean.TRUE, again.value);
    }

    @Test
    public void backgroundStatusAnswersFlagsAndLogsHealth() throws Exception {
        Map status = (Map) call("getBackgroundReceptionStatus").value;
        // With Robolectric's defaults, notifications are enabled, the app is neither exempt from
        // battery optimization nor restricted in the background, and the service isn't running.
        assertEquals(Boolean.TRUE, status.get("notificationsEnabled"));
        assertEquals(Boolean.FALSE, status.get("batteryOptimizationExempt"));
        assertEquals(Boolean.FALSE, status.get("backgroundRestricted"));
        assertEquals(Boolean.FALSE, status.get("serviceRunning"));
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), "diagnostics/native-receiver.jsonl").toPath()));
        // The same four facts are logged as one comma-joined outcome under the background_health
        // event.
        assertTrue(log, log.contains("\"event\":\"background_health\",\"outcome\":\"notifications_enabled,battery_optimized,background_allowed,service_stopped\""));
    }

    @Test
    public void settingsScreens() throws Exception {
        // checkActivities makes startActivity fail for intents that nothing resolves, so each test
        // registers the screens it expects to open.
        shadowOf(app).checkActivities(true);
        for (Intent screen : new Intent[]{new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"),
                new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:chat.vibeforge.notify"))}) {
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(screen, new android.content.pm.ResolveInfo());
        }
        // When only the general battery settings screen resolves, the exemption request falls back
        // to it.
        call("requestBatteryOptimizationExemption");
        Intent fallback = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", fallback.getAction());

        Intent exemption = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.getPackageName()));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(exemption, new android.content.pm.ResolveInfo());
        // Once the direct request intent resolves, it is the one opened, carrying the app's
        // package: URI.
        call("requestBatteryOptimizationExemption");
        assertEquals(exemption.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // Opening app settings shows the details screen for the app's own package.
        call("openAppSettings");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:chat.vibeforge.notify", details.getDataString());
    }

    @Test
    public void openTarget() throws Exception {
        shadowOf(app).checkActivities(true);
        // When neither the deep link nor the fallback resolves, the answer is false.
        assertEquals(Boolean.FALSE, call("openTarget", "deepLink", "app://x", "fallbackUrl", "https://f").value);
        Intent fallback = new Intent("android.intent.action.VIEW", Uri.parse("https://f"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(fallback, new android.content.pm.ResolveInfo());
        // Once the fallback URL resolves, it is opened and the answer is true.
        assertEquals(Boolean.TRUE, call("openTarget", "deepLink", "app://x", "fallbackUrl", "https://f").value);
        assertEquals("https://f", shadowOf(activity).getNextStartedActivity().getDataString());
        // An empty deep link gives false and starts nothing, even though the fallback would
        // resolve.
        assertEquals(Boolean.FALSE, call("openTarget", "deepLink", "", "fallbackUrl", "https://f").value);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void initialIntentsAreHandedOutOnceAndUnknownMethodIsNotImplemented() throws Exception {
        // A single intent can fill both maps.
        activity.onNewIntent(new Intent().putExtra("notification_id", "n9").putExtra("call_id", "c9"));
        assertEquals("n9", ((Map) call("takeInitialNotificationIntent").value).get("notification_id"));
        // Taking a value clears it, so a second take answers null.
        assertNull(call("takeInitialNotificationIntent").value);
        assertEquals("c9", ((Map) call("takeInitialCallIntent").value).get("call_id"));
        assertNull(call("takeInitialCallIntent").value);
        // An unknown method is answered with notImplemented.
        assertTrue(call("noSuchMethod").notImplemented);
    }
}
