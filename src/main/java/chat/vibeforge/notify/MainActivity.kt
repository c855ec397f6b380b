/*
 * Keeps launch extras and a pending permission request for the method channel handler that the
 * activity owns. Each launch or new intent copies notification and call extras into maps that the
 * handler hands out; a launch for a call also lets the activity show over the lock screen and turn
 * the screen on. A notification permission request leaves its result object in
 * pendingPermissionResult, and the system's answer completes it here.
 */
package chat.vibeforge.notify

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import app.bridge.NotificationBridge
import messaging.ReplyResult
import support.ScreenWakeHelper

/**
 * The app's start. The UI layer calls the method channel that notificationBridge handles; the
 * launch extras that CallSignalingService's notifications put are kept here until the UI layer
 * takes them.
 */
class MainActivity : Activity() {
    @JvmField
    var initialNotificationIntent: Map<String, Any?>? = null

    @JvmField
    var initialCallIntent: Map<String, Any?>? = null

    @JvmField
    var pendingPermissionResult: ReplyResult? = null

    @JvmField
    val notificationPermissionRequestCode = 7012

    @JvmField
    val notificationBridge = NotificationBridge(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        keepLaunchExtras(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent instead of the one that first created
        // the activity.
        setIntent(intent)
        keepLaunchExtras(intent)
    }

    private fun keepLaunchExtras(intent: Intent?) {
        // An intent without extras leaves both maps as they were, and one without call_id leaves
        // the call map alone and skips waking the screen.
        val extras = intent?.extras ?: return
        extras.getString("notification_id")?.let { initialNotificationIntent = mapOf("notification_id" to it) }
        val callId = extras.getString("call_id") ?: return
        // expires_at reads 0 when it is absent, because getLong defaults to 0; the other string
        // values may be null.
        initialCallIntent = mapOf(
            "call_id" to callId,
            "caller_name" to extras.getString("caller_name"),
            "channel_name" to extras.getString("channel_name"),
            "call_action" to extras.getString("call_action"),
            "expires_at" to extras.getLong("expires_at"),
        )
        // A ringing call must show over the lock screen and light the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            ScreenWakeHelper.allowWhenLocked(this)
            ScreenWakeHelper.turnScreenOn(this)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Answers that carry other request codes belong to other requests and are ignored.
        if (requestCode != notificationPermissionRequestCode) return
        // getOrNull keeps a short grantResults array from throwing, and an empty answer, as when
        // the request is cancelled, counts as not granted.
        val granted = permissions.indices.any {
            permissions[it] == "android.permission.POST_NOTIFICATIONS" && grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED
        }
        pendingPermissionResult?.success(granted)
        // The field is cleared so that each request is answered only once.
        pendingPermissionResult = null
    }
}
