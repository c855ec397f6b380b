/*
 * Builds and tunes the notification channels that signaling uses: a quiet connection channel, an
 * incoming-call channel of high importance, and a message channel of high importance under a
 * versioned id. Each method does one step on a channel it is handed, so every configure and finish
 * step has to run before the caller registers the channel with the notification manager. Once a
 * channel exists, the system keeps its importance and alert settings, so changing them later has
 * no effect on it.
 */
package channels;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

// Builds CallSignalingService's three channels. Their names are in the app's language.
public abstract class ChannelSetup {
    public static final String MESSAGE_CHANNEL_ID = "channel_notifications_v2";

    // Channels exist from API 26, the app's lowest level.
    public static void prepareChannelCreation() {
        // Every other method here uses NotificationChannel, which older levels lack, so this check
        // fails early with a clear message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new IllegalStateException("Notification channels need API 26");
        }
    }

    public static NotificationChannel newConnectionChannel() {
        // Low importance makes the ongoing connection notification appear without sound and
        // without popping up over the screen.
        NotificationChannel channel = new NotificationChannel("call_connection_v1", "连接服务", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("保持与服务器的连接");
        return channel;
    }

    public static NotificationChannel newIncomingCallChannel() {
        // High importance lets a ringing call make sound and pop up over whatever is on screen.
        return new NotificationChannel("incoming_calls_v1", "来电", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureIncomingCallChannel(NotificationChannel channel) {
        channel.setDescription("实时来电的铃声和全屏提醒");
    }

    public static void configureSharedOptions(NotificationChannel channel) {
        // These shared options turn on vibration and the launcher badge for any channel passed in.
        channel.enableVibration(true);
        channel.setShowBadge(true);
    }

    // A ringing call shows in full on the lock screen.
    public static void finishIncomingCallChannel(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static NotificationChannel findMessageChannel(NotificationManager manager) {
        // Returns null when no channel with this id has been created yet.
        return manager.getNotificationChannel(MESSAGE_CHANNEL_ID);
    }

    public static NotificationChannel newMessageChannel() {
        return new NotificationChannel(MESSAGE_CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureMessageChannel(NotificationChannel channel) {
        channel.setDescription("已授权渠道的消息");
    }

    public static void configureMessageAlerts(NotificationChannel channel) {
        channel.enableLights(true);
    }

    // Message content stays hidden on the lock screen, as the notification itself asks.
    public static void finishMessageChannel(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    // The message channel moved to v2: the first version is removed so users see one.
    public static void finalizeChannels(NotificationManager manager) {
        manager.deleteNotificationChannel("channel_notifications_v1");
    }
}
