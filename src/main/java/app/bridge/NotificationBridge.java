/*
 * Answers method-channel calls for the host activity, matched by name. Each method either gives
 * back and clears a stored launch intent, reports or requests notification and battery settings,
 * opens a link, or starts and stops the call signaling service. State is shared through fields on
 * the activity and one private preferences file holding the installation token, the base URL and
 * the encrypted access token. configureCallSignaling writes both settings before it starts the
 * service, and stopCallSignaling removes them before it stops it. As a message reply, it reads a
 * JSON "handled" flag and passes it to a callback.
 */
package app.bridge;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import channel.CallHandler;
import channel.ChannelCall;
import channel.ChannelResult;
import channel.MessageReply;
import chat.vibeforge.notify.CallSignalingService;
import chat.vibeforge.notify.MainActivity;
import collections.ArrayLists;
import collections.Joiner;
import collections.MapBuilder;
import compat.ContextHelper;
import compat.NotificationsHelper;
import support.DiagnosticLog;
import messaging.ReplyResult;
import strings.DefaultCharsets;
import strings.StringUtils;
import tuples.NotificationEntry;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

// Handles the notification method channel for MainActivity; as a message reply it
// unpacks the "handled" flag of a key event response.
public final class NotificationBridge implements CallHandler, MessageReply {
    /**
     * Cast to MainActivity by onMethodCall and to another NotificationBridge by reply, so the
     * object passed here decides which of the two methods can run.
     */
    public final Object owner;

    public NotificationBridge(Object owner) {
        this.owner = owner;
    }

    /**
     * Switches on the String hash of the method name and then checks equals, so a name that only
     * shares a hash breaks out of the switch and ends in notImplemented like any unknown name.
     */
    @Override
    public void onMethodCall(ChannelCall call, ChannelResult result) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        MainActivity activity = (MainActivity) owner;
        String method = call.method;
        if (method != null) {
            switch (method.hashCode()) {
                case -1497375996:
                    if (method.equals("takeInitialNotificationIntent")) {
                        // Take-once semantics: the stored intent is returned and then cleared, so
                        // a second call answers null.
                        result.success(activity.initialNotificationIntent);
                        activity.initialNotificationIntent = null;
                        return;
                    }
                    break;
                case -1224044846:
                    if (method.equals("getProviderToken")) {
                        // This one file holds the installation token, the
                        // base URL and the encrypted access token.
                        SharedPreferences sharedPreferences = activity.getSharedPreferences("hutian_call_signaling", Context.MODE_PRIVATE);
                        // The token is created once, when missing or blank, and saved, so later
                        // calls return the same UUID until the preferences are cleared;
                        // stopCallSignaling does not remove it.
                        String string = sharedPreferences.getString("installation_signal_token", null);
                        if (string == null || StringUtils.isBlank(string)) {
                            string = UUID.randomUUID().toString();
                            sharedPreferences.edit().putString("installation_signal_token", string).apply();
                        }
                        Map map = MapBuilder.of(new NotificationEntry("provider", "polling"), new NotificationEntry("platform", "android"), new NotificationEntry("token", string));
                        result.success(map);
                        return;
                    }
                    break;
                case -830276983:
                    if (method.equals("requestNotificationPermission")) {
                        // Below API 33 there is no runtime notification permission, so the answer
                        // is true with no prompt.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            DiagnosticLog.writeEventWithDefaults(activity, "notification_permission", "not_required", null, 8);
                            result.success(Boolean.TRUE);
                            return;
                        }
                        if (activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                            DiagnosticLog.writeEventWithDefaults(activity, "notification_permission", "granted", null, 8);
                            result.success(Boolean.TRUE);
                            return;
                        }
                        // No answer is sent here; the result is parked on the activity, and the
                        // call stays open until that stored result is completed. The cast requires
                        // the result to be a ReplyResult.
                        activity.pendingPermissionResult = (ReplyResult) result;
                        activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, activity.notificationPermissionRequestCode);
                        return;
                    }
                    break;
                case -389584130:
                    if (method.equals("requestBatteryOptimizationExemption")) {
                        // The package URI targets this app's own exemption dialog; if no activity
                        // handles it, the general battery optimization list is opened instead.
                        Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + activity.getPackageName()));
                        try {
                            DiagnosticLog.writeEventWithDefaults(activity, "battery_optimization_request", "opened", null, 8);
                            activity.startActivity(intent);
                            result.success(null);
                            return;
                        } catch (ActivityNotFoundException e) {
                            DiagnosticLog.writeEventWithDefaults(activity, "battery_optimization_request", "settings_fallback", null, 8);
                            // If this fallback also finds no activity, the exception is not caught
                            // here and leaves onMethodCall before any result is sent.
                            activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                            result.success(null);
                            return;
                        }
                    }
                    break;
                case -25001507:
                    if (method.equals("getBackgroundReceptionStatus")) {
                        boolean areNotificationsEnabled = new NotificationsHelper(activity).manager.areNotificationsEnabled();
                        boolean ignoringBatteryOptimizations = activity.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(activity.getPackageName());
                        // Starts as restricted and is cleared when the API is below 28, where
                        // isBackgroundRestricted does not exist, or when the system reports no
                        // restriction.
                        boolean backgroundRestricted = true;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !activity.getSystemService(ActivityManager.class).isBackgroundRestricted()) {
                            backgroundRestricted = false;
                        }
                        // Read from a static flag on the service class, so it reflects that flag
                        // in this process.
                        boolean serviceRunning = CallSignalingService.alive;
                        // Logs the four states as one comma-joined string, for example
                        // "notifications_enabled,battery_optimized,background_allowed,service_running".
                        DiagnosticLog.writeEventWithDefaults(activity, "background_health",
                                Joiner.join(ArrayLists.asList(new String[]{
                                        areNotificationsEnabled ? "notifications_enabled" : "notifications_disabled",
                                        ignoringBatteryOptimizations ? "battery_exempt" : "battery_optimized",
                                        backgroundRestricted ? "background_restricted" : "background_allowed",
                                        serviceRunning ? "service_running" : "service_stopped"}), ",", null, null, null, 62),
                                null, 8);
                        Map status = MapBuilder.of(
                                new NotificationEntry("notificationsEnabled", areNotificationsEnabled),
                                new NotificationEntry("batteryOptimizationExempt", ignoringBatteryOptimizations),
                                new NotificationEntry("backgroundRestricted", backgroundRestricted),
                                new NotificationEntry("serviceRunning", serviceRunning));
                        result.success(status);
                        return;
                    }
                    break;
                case 347240634:
                    if (method.equals("openAppSettings")) {
                        DiagnosticLog.writeEventWithDefaults(activity, "background_app_settings", "opened", null, 8);
                        activity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName())));
                        result.success(null);
                        return;
                    }
                    break;
                case 359670907:
                    if (method.equals("openTarget")) {
                        // Both arguments must be non-blank or the answer is false with nothing
                        // opened; a deep link alone is not tried.
                        String deepLink = (String) call.argument("deepLink");
                        String fallbackUrl = (String) call.argument("fallbackUrl");
                        if (deepLink != null && !StringUtils.isBlank(deepLink) && fallbackUrl != null && !StringUtils.isBlank(fallbackUrl)) {
                            try {
                                // The deep link is tried first; only an ActivityNotFoundException
                                // moves on to the fallback URL, and false is returned when neither
                                // can be opened.
                                activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(deepLink)));
                                result.success(Boolean.TRUE);
                                return;
                            } catch (ActivityNotFoundException e) {
                                try {
                                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(fallbackUrl)));
                                    result.success(Boolean.TRUE);
                                    return;
                                } catch (ActivityNotFoundException e2) {
                                    result.success(Boolean.FALSE);
                                    return;
                                }
                            }
                        }
                        result.success(Boolean.FALSE);
                        return;
                    }
                    break;
                case 655356570:
                    if (method.equals("stopCallSignaling")) {
                        // The base URL and the ciphertext are removed before the service is
                        // stopped; the installation token is kept.
                        activity.getSharedPreferences("hutian_call_signaling", Context.MODE_PRIVATE).edit().remove("base_url").apply();
                        activity.getSharedPreferences("hutian_call_signaling", Context.MODE_PRIVATE).edit().remove("access_token_ciphertext").apply();
                        DiagnosticLog.writeEventWithDefaults(activity, "service_stop_requested", null, null, 12);
                        activity.stopService(new Intent(activity, CallSignalingService.class));
                        result.success(null);
                        return;
                    }
                    break;
                case 788687414:
                    if (method.equals("configureCallSignaling")) {
                        String baseUrl = (String) call.argument("baseUrl");
                        String accessToken = (String) call.argument("accessToken");
                        // A null or blank base URL or token gives the invalid_call_signaling error
                        // and leaves the preferences unchanged.
                        if (baseUrl == null || StringUtils.isBlank(baseUrl) || accessToken == null || StringUtils.isBlank(accessToken)) {
                            result.error("invalid_call_signaling", "\u6765\u7535\u4fe1\u4ee4\u914d\u7f6e\u4e0d\u5b8c\u6574", null);
                            return;
                        }
                        // Written before encryption, so if any later step throws, the new base URL
                        // stays saved while the stored ciphertext is not replaced, and the
                        // exception leaves through the declared throws.
                        activity.getSharedPreferences("hutian_call_signaling", Context.MODE_PRIVATE).edit().putString("base_url", baseUrl).apply();
                        // The token is stored as base64(IV || AES-GCM ciphertext) under a key kept in the Android keystore.
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                        // The Android keystore must be loaded, with a null parameter, before
                        // getKey can be called.
                        keyStore.load(null);
                        SecretKey secretKey = null;
                        // The key under this alias is reused across calls; a new one is generated
                        // only when none exists or the entry is not a SecretKey.
                        Key key = keyStore.getKey("hutian_notify_call_session_v1", null);
                        if (key instanceof SecretKey) {
                            secretKey = (SecretKey) key;
                        }
                        if (secretKey == null) {
                            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                            // The GCM block mode and NoPadding must match the cipher transformation above.
                            keyGenerator.init(new KeyGenParameterSpec.Builder("hutian_notify_call_session_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).build());
                            secretKey = keyGenerator.generateKey();
                        }
                        // The keystore picks a random IV, so it is read
                        // back with getIV and must be stored with the ciphertext for decryption.
                        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                        byte[] iv = cipher.getIV();
                        byte[] bytes = accessToken.getBytes(DefaultCharsets.DEFAULT);
                        byte[] ciphertext = cipher.doFinal(bytes);
                        // Payload layout is IV followed by ciphertext: with a 12-byte IV and a
                        // 20-byte token, GCM output is 20 bytes plus a 16-byte tag, giving 48
                        // bytes with the IV at 0 to 11 and the ciphertext at 12 to 47.
                        byte[] payload = Arrays.copyOf(iv, iv.length + ciphertext.length);
                        System.arraycopy(ciphertext, 0, payload, iv.length, ciphertext.length);
                        // NO_WRAP keeps the Base64 text on one line with no line breaks.
                        activity.getSharedPreferences("hutian_call_signaling", Context.MODE_PRIVATE).edit().putString("access_token_ciphertext", Base64.encodeToString(payload, Base64.NO_WRAP)).apply();
                        DiagnosticLog.writeEventWithDefaults(activity, "service_start_requested", null, null, 12);
                        Intent intent = new Intent(activity, CallSignalingService.class);
                        // From API 26 a background start needs startForegroundService, after which
                        // the service must call startForeground within the system's time limit.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            ContextHelper.startForegroundService(activity, intent);
                        } else {
                            activity.startService(intent);
                        }
                        result.success(null);
                        return;
                    }
                    break;
                case 1890031415:
                    if (method.equals("takeInitialCallIntent")) {
                        // Same take-once handling as the notification intent: returned, then
                        // cleared.
                        result.success(activity.initialCallIntent);
                        activity.initialCallIntent = null;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
        // Reached for a null method name and for any name that matches no case.
        result.notImplemented();
    }

    @Override
    public void reply(Object obj) {
        // The callback is the owner of the outer bridge. A null message, or JSON whose "handled"
        // is missing or not a boolean, reports false; the error case is only logged. The callback
        // is invoked once in every case.
        NotificationBridge outer = (NotificationBridge) owner;
        boolean handled = false;
        if (obj != null) {
            try {
                handled = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyHandledCallback) outer.owner).onHandled(handled);
    }
}
