package chat.vibeforge.notify

import tasks.RejectTask
import app.AppUtils
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "chat.vibeforge.notify.REJECT_CALL") {
            return
        }
        val callId = intent.getStringExtra("call_id") ?: return
        // The cancel uses callId.hashCode() as the id, so it only removes a notification posted
        // under that same id.
        val notificationId = callId.hashCode()
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager.cancel(notificationId)
        // goAsync keeps the broadcast alive after onReceive returns, so the network call can run
        // on the executor; RejectTask is given pendingResult to finish it. shutdown lets that one
        // task run, then ends the executor's thread.
        val pendingResult = goAsync()
        val executor = Executors.newSingleThreadExecutor()
        executor.execute(RejectTask(this, context, callId, pendingResult))
        executor.shutdown()
    }
    
    companion object {
        // Posts a reject action for the call to the signaling server.
        @JvmStatic
        fun sendRejectAction(context: Context, callId: String) {
            // Without a stored base URL or token, the reject is silently skipped.
            val baseUrl = context.getSharedPreferences("hutian_call_signaling", Context.MODE_PRIVATE).getString("base_url", null) ?: return
            val token = AppUtils.loadToken(context) ?: return
            // Trailing slashes are trimmed so the path joins without a double slash.
            val url = URL("${baseUrl.trimEnd('/')}/v1/calls/$callId/actions")
            val conn = url.openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.doOutput = true
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject(mapOf("action" to "reject")).toString()
                conn.outputStream.use { os ->
                    os.write(body.toByteArray(Charsets.UTF_8))
                }
                // Reading responseCode sends the request and waits for the reply; its value is
                // ignored.
                conn.responseCode
            } finally {
                conn.disconnect()
            }
        }
    }
}
