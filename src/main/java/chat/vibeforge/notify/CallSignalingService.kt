/*
 * Runs as a foreground Android service that long-polls a server for incoming calls, polls it for
 * message notifications, and turns both into system notifications. onCreate registers the
 * connection, incoming-call and message channels. onStartCommand posts the foreground notification
 * and, once per service lifetime, queues two PollTask workers built with this service and an index
 * of 0 or 1. loadServerConfig returns the base URL and token pair that pollCalls,
 * pollNotifications and sendReceipt take as arguments. Ringing call ids live in memory between
 * polls, while shown message ids are kept in the shared preferences file "hutian_call_signaling"
 * so that they survive a restart.
 */
package chat.vibeforge.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import channels.ChannelSetup
import org.json.JSONArray
import org.json.JSONObject
import support.DiagnosticLog
import support.PollTask
import app.AppUtils
import tuples.NotificationEntry
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CallSignalingService : Service() {

    /**
     * Two threads, one for each PollTask queued in onStartCommand; any further task would wait
     * until a worker finishes.
     */
    val executor: ExecutorService = Executors.newFixedThreadPool(2)

    /**
     * Guards onStartCommand so that repeated start commands do not queue more workers; onDestroy
     * resets it. Volatile makes a write on one thread visible to reads on others.
     */
    @JvmField
    @Volatile
    var workersStarted = false
    /**
     * Call ids whose ringing notification has been posted. pollCalls adds an id the first time it
     * sees the call ringing and unexpired, and removes it once the server reports any other
     * status, so each ringing call is notified once. The set is also sent back to the server as
     * the seen list.
     */
    val ringingCallIds = mutableSetOf<String>()

    override fun onCreate() {
        super.onCreate()
        // Companion flag that lets code without a service instance check whether the service
        // currently exists; onDestroy clears it.
        alive = true
        DiagnosticLog.writeEvent(this, "service_created", null, null)
        val manager = getSystemService(NotificationManager::class.java)
        // Called before building each channel here and in getOrCreateChannel.
        ChannelSetup.prepareChannelCreation()
        manager.createNotificationChannel(ChannelSetup.newConnectionChannel())
        ChannelSetup.prepareChannelCreation()
        // Sound and vibration are set before createNotificationChannel because, once a channel
        // exists, Android ignores app changes to those settings. The pattern waits 0 ms, vibrates
        // 800 ms, pauses 500 ms, then vibrates 800 ms; the ringtone usage makes it play as a
        // ringtone.
        manager.createNotificationChannel(
            ChannelSetup.newIncomingCallChannel().apply {
                ChannelSetup.configureIncomingCallChannel(this)
                ChannelSetup.configureSharedOptions(this)
                vibrationPattern = longArrayOf(0L, 800L, 500L, 800L)
                setSound(
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(),
                )
                ChannelSetup.finishIncomingCallChannel(this)
            },
        )
        // Creates the message channel now as well, so it exists before the first message arrives.
        getOrCreateChannel(manager)
        ChannelSetup.finalizeChannels(manager)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start command, not only the first, so the service is in the foreground
        // each time it is started and the connection text is reset.
        startForeground(FOREGROUND_NOTIFICATION_ID, buildConnectionNotification("正在接收已授权渠道的通知和实时来电"))
        if (!workersStarted) {
            workersStarted = true
            DiagnosticLog.writeEvent(this, "service_started", "workers_started", startId)
            executor.execute(PollTask(this, 0))
            executor.execute(PollTask(this, 1))
        } else {
            DiagnosticLog.writeEvent(this, "service_started", "already_running", startId)
        }
        // START_STICKY asks the system to recreate the service after killing it; the intent is not
        // read, so a null intent on restart is fine.
        return START_STICKY
    }

    override fun onDestroy() {
        DiagnosticLog.writeEvent(this, "service_destroyed", null, null)
        alive = false
        workersStarted = false
        // shutdownNow interrupts the worker threads and drops tasks that have not started yet.
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        DiagnosticLog.writeEvent(this, "task_removed", null, null)
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    fun pollCalls(baseUrl: String, bearer: String) {
        // Ids are joined with commas, e.g. {"a1","b2"} gives seen=a1,b2; they are not URL-encoded.
        val seen = ringingCallIds.joinToString(",")
        val endpoint = URL("${baseUrl.trimEnd('/')}/v1/calls?wait=1&seen=$seen")
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            // A 32 s read timeout leaves room for a held-open wait=1 request; a timeout or
            // connection error throws out of this method after the finally block disconnects.
            readTimeout = 32_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $bearer")
        }
        try {
            val statusCode = connection.responseCode
            if (statusCode != HttpURLConnection.HTTP_OK) {
                // After a non-200 status the return is delayed by 1.5 s, so a caller that polls
                // again straight away does not retry at once.
                Thread.sleep(1_500)
                return
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // A body without an "items" array ends the poll with no change to notifications or
            // ringingCallIds.
            val items = JSONObject(body).optJSONArray("items") ?: return
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                val callId = item.optString("callId")
                if (callId.isBlank()) continue
                val status = item.optString("status")
                // Any status other than "ringing" cancels the call's notification under the same
                // callId.hashCode() id that showIncomingCall posted. It also removes the id, so
                // the call could notify again if it rings later.
                if (status != "ringing") {
                    val manager = getSystemService(NotificationManager::class.java)
                    manager.cancel(callId.hashCode())
                    ringingCallIds.remove(callId)
                    continue
                }
                // An unparseable expiry counts as already expired
                val expiresAt = runCatching { Instant.parse(item.optString("expiresAt")).toEpochMilli() }
                    .getOrDefault(0L)
                // Expired calls are skipped without being added to ringingCallIds. With the
                // fallback expiry of 0, this check always holds.
                if (expiresAt <= System.currentTimeMillis()) continue
                // add returns false for an id that is already present, so a call still ringing on
                // the next poll is not posted again.
                if (ringingCallIds.add(callId)) {
                    val callerName = item.optString("callerDisplayName", "来电")
                    val channelName = item.optString("channelDisplayName", "可信渠道")
                    showIncomingCall(callId, callerName, channelName, expiresAt)
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    fun pollNotifications(baseUrl: String, bearer: String) {
        val endpoint = URL("${baseUrl.trimEnd('/')}/v1/notifications")
        val connection = (endpoint.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $bearer")
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                DiagnosticLog.logOnce(this, "notification_poll_http", null, connection.responseCode, 0)
                return
            }
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // The body must be a JSON array; anything else throws JSONException out of this
            // method.
            val items = JSONArray(body)
            DiagnosticLog.logOnce(this, "notification_poll_complete", null, items.length(), 0)
            val preferences = getSharedPreferences("hutian_call_signaling", MODE_PRIVATE)
            // Every non-blank id in the current response, in response order. It is used both for
            // the baseline and for the saved set.
            val visibleIds = linkedSetOf<String>()
            for (index in 0 until items.length()) {
                items.optJSONObject(index)?.optString("notificationId")?.also {
                    if (it.isNotBlank()) visibleIds += it
                }
            }
            // On the first poll, only record what is already there without notifying
            if (!preferences.getBoolean("notification_baseline_ready", false)) {
                // The baseline ids and the ready flag go through two separate edits. Until the
                // flag is stored, a later poll repeats the baseline step.
                getSharedPreferences("hutian_call_signaling", MODE_PRIVATE).edit()
                    .putStringSet("seen_notification_ids", visibleIds.toSet())
                    .apply()
                preferences.edit().putBoolean("notification_baseline_ready", true).apply()
                DiagnosticLog.writeEvent(this, "notification_baseline_initialized", null, visibleIds.size)
                return
            }
            // Copied into a new mutable set because Android forbids modifying the set returned by
            // getStringSet.
            val previousIds = preferences.getStringSet("seen_notification_ids", emptySet()).orEmpty().toMutableSet()
            var newCandidates = 0
            // Walks the response from its last item to its first, so the last item is posted
            // first.
            for (index in items.length() - 1 downTo 0) {
                val item = items.optJSONObject(index) ?: continue
                val notificationId = item.optString("notificationId")
                // Adding the id to previousIds after posting also stops a duplicate id later in
                // the same response from being posted twice.
                if (notificationId.isNotBlank() && notificationId !in previousIds) {
                    newCandidates += 1
                    showMessageNotification(
                        notificationId,
                        item.optString("title", "壶天通知"),
                        item.optString("body"),
                        item.optString("source", "壶天信使"),
                    )
                    // The receipt is sent even when showMessageNotification falls back to the
                    // connection-notification hint.
                    sendReceipt(baseUrl, bearer, notificationId)
                    previousIds += notificationId
                }
            }
            if (newCandidates > 0) DiagnosticLog.writeEvent(this, "notification_candidates", null, newCandidates)
            // The saved set is the union of the current response and every id seen before, so ids
            // are never removed here.
            getSharedPreferences("hutian_call_signaling", MODE_PRIVATE).edit()
                .putStringSet("seen_notification_ids", visibleIds + previousIds)
                .apply()
        } finally {
            connection.disconnect()
        }
    }

    fun sendReceipt(baseUrl: String, bearer: String, notificationId: String) {
        // Any failure, including a malformed URL or network error, is caught and logged with only
        // the exception's simple class name. An anonymous class has a blank simple name and is
        // logged as "Exception".
        runCatching {
            val endpoint = URL("${baseUrl.trimEnd('/')}/v1/notifications/$notificationId/events")
            val connection = (endpoint.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5_000
                readTimeout = 5_000
                doOutput = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $bearer")
            }
            try {
                connection.outputStream.use { stream ->
                    stream.write("{\"event\":\"app_received\"}".toByteArray(Charsets.UTF_8))
                }
                // Reading responseCode completes the request. The response body is never read.
                DiagnosticLog.writeEvent(this, "notification_receipt_http", null, connection.responseCode)
            } finally {
                connection.disconnect()
            }
        }.onFailure {
            DiagnosticLog.writeEvent(
                this,
                "notification_receipt_failed",
                it.javaClass.simpleName.ifBlank { "Exception" },
                null,
            )
        }
    }

    fun loadServerConfig(): NotificationEntry? {
        val preferences = getSharedPreferences("hutian_call_signaling", MODE_PRIVATE)
        val baseUrl = preferences.getString("base_url", null)
        val accessToken = AppUtils.loadToken(this)
        if (baseUrl.isNullOrBlank() || accessToken.isNullOrBlank()) {
            // For example, a stored base URL with no token gives "credential". A missing value
            // stops the service and returns null, so callers must handle null.
            val reason = when {
                baseUrl.isNullOrBlank() && accessToken.isNullOrBlank() -> "base_url_and_credential"
                baseUrl.isNullOrBlank() -> "base_url"
                else -> "credential"
            }
            DiagnosticLog.writeEvent(this, "service_config_missing", reason, null)
            stopSelf()
            return null
        }
        return NotificationEntry(baseUrl, accessToken)
    }

    fun showIncomingCall(callId: String, callerName: String, channelName: String, expiresAtMillis: Long) {
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("call_id", callId)
            putExtra("caller_name", callerName)
            putExtra("channel_name", channelName)
            putExtra("call_action", "ring")
            putExtra("expires_at", expiresAtMillis)
        }
        // The content intent and the reject broadcast share callId.hashCode() as request code; one
        // is an activity and the other a broadcast, so they stay separate PendingIntents.
        val pendingIntent = PendingIntent.getActivity(
            this, callId.hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The accept intent targets the same activity, and extras do not make intents differ. With
        // the same request code, FLAG_UPDATE_CURRENT would overwrite the "ring" extras, so a xor
        // with a constant gives it another code.
        val acceptPendingIntent = PendingIntent.getActivity(
            this,
            callId.hashCode() xor 0x41,
            Intent(openIntent).putExtra("call_action", "accept"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val rejectIntent = Intent(this, CallActionReceiver::class.java).apply {
            action = "chat.vibeforge.notify.REJECT_CALL"
            putExtra("call_id", callId)
        }
        val rejectPendingIntent = PendingIntent.getBroadcast(
            this, callId.hashCode(), rejectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The time left until expiry, floored at 1 s: expiring in 300 ms gives 1000, expiring in
        // 45 s gives 45000.
        val timeoutMillis = (expiresAtMillis - System.currentTimeMillis()).coerceAtLeast(1_000L)

        val notificationBuilder = NotificationCompat.Builder(this, "incoming_calls_v1")
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(callerName)
            .setContentText("$channelName 来电")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setTimeoutAfter(timeoutMillis)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "拒接", rejectPendingIntent)
            .addAction(android.R.drawable.sym_action_call, "接听", acceptPendingIntent)

        val notification = notificationBuilder.build()
        // The id callId.hashCode() is the one pollCalls cancels when the call stops ringing.
        getSystemService(NotificationManager::class.java).notify(callId.hashCode(), notification)

        // Keep the CPU awake while the call rings
        val powerManager = getSystemService(PowerManager::class.java)
        val wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "hutian_notify:incoming_call"
        )
        // The wake lock uses a timeout and is never stored, so it releases itself: 45000 ms left
        // holds it 20000 ms, 8000 ms left holds it 8000 ms.
        wakeLock.acquire(if (timeoutMillis > 20_000L) 20_000L else timeoutMillis) // up to 20 seconds
    }

    /**
     * Posts a message notification. When notifications are disabled for the app or
     * the message channel, posts a hint on the connection notification instead.
     */
    fun showMessageNotification(
        notificationId: String,
        title: String,
        body: String,
        source: String,
    ) {
        val manager = getSystemService(NotificationManager::class.java)

        // Ensure the message channel exists.
        val channel = getOrCreateChannel(manager)

        // Skip only if notifications are off or the channel importance is IMPORTANCE_NONE.
        if (!manager.areNotificationsEnabled() || channel.importance == NotificationManager.IMPORTANCE_NONE) {
            val reason = when {
                // The app-wide switch is checked first, so "channel" is logged only when the app
                // is enabled but the channel importance is none.
                !manager.areNotificationsEnabled() -> "application"
                else -> "channel"
            }
            DiagnosticLog.writeEvent(this, "notification_channel_disabled", reason, null)
            Log.w(TAG, "System notification is disabled for channel=channel_notifications_v2")

            val fallbackNotification = buildConnectionNotification("收到新消息，但系统通知渠道未开启")
            // Posting under the foreground id replaces the connection notification text instead of
            // adding a new notification.
            manager.notify(FOREGROUND_NOTIFICATION_ID, fallbackNotification)
            return
        }

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("notification_id", notificationId)
        }
        // The request code comes from the message id, so each message keeps its own extras under
        // FLAG_UPDATE_CURRENT.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(this, "channel_notifications_v2")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title.ifBlank { "壶天通知" })
            .setContentText(body)
            .setSubText(source.ifBlank { "壶天信使" })
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setContentIntent(pendingIntent)
            .build()

        // The system id is the hash of the server id, so posting a message with the same id
        // replaces the earlier one.
        val systemNotificationId = notificationId.hashCode()
        manager.notify(systemNotificationId, notification)
        // Checks right after notify whether the posted id is among the active notifications; if
        // not, the connection notification shows a hint instead.
        val delivered = manager.activeNotifications.any { it.id == systemNotificationId }
        DiagnosticLog.writeEvent(this, "notification_posted", if (delivered) "active" else "inactive", null)
        if (!delivered) {
            Log.w(TAG, "NotificationManager did not retain notification=$notificationId")
            manager.notify(
                FOREGROUND_NOTIFICATION_ID,
                buildConnectionNotification("收到新消息，但系统未显示通知，请检查通知设置"),
            )
        }
    }

    /**
     * Used for the foreground notification and for both fallback hints; it is ongoing and low
     * priority on the connection channel.
     */
    fun buildConnectionNotification(text: String): Notification {
        return NotificationCompat.Builder(this, "call_connection_v1")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("壶天信使连接服务")
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }

    companion object {
        /**
         * Shared by startForeground and the fallback hints, so each hint replaces the text of the
         * foreground notification.
         */
        const val FOREGROUND_NOTIFICATION_ID = 7011
        private const val TAG = "HutianNotifyService"
        @JvmField
        @Volatile
        var alive: Boolean = false

        /**
         * Gets the message notification channel, creating and configuring it
         * when it does not exist.
         */
        fun getOrCreateChannel(manager: NotificationManager): NotificationChannel {
            // Check if channel already exists
            val existing = ChannelSetup.findMessageChannel(manager)
            // An existing channel is returned unchanged, so the setup below only affects a channel
            // that does not exist yet.
            if (existing != null) {
                return existing
            }
            // Channel doesn't exist -> create it
            ChannelSetup.prepareChannelCreation()
            val fresh = ChannelSetup.newMessageChannel()
            ChannelSetup.configureMessageChannel(fresh)
            ChannelSetup.configureSharedOptions(fresh)
            ChannelSetup.configureMessageAlerts(fresh)
            ChannelSetup.finishMessageChannel(fresh)
            manager.createNotificationChannel(fresh)
            // Reads the channel back from the manager after creation, and returns the local object
            // only if that lookup finds nothing.
            return ChannelSetup.findMessageChannel(manager) ?: fresh
        }
    }
}
