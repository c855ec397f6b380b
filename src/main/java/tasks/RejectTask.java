/*
 * A runnable that sends the reject action for one call and then finishes the broadcast's pending
 * result.
 */
package tasks;

import android.content.BroadcastReceiver;
import android.content.Context;

import chat.vibeforge.notify.CallActionReceiver;
import support.DiagnosticLog;

// Posts the reject off the main thread, then ends the broadcast that goAsync kept open.
public final class RejectTask implements Runnable {
    public final CallActionReceiver receiver;
    public final Context context;
    public final String callId;
    public final BroadcastReceiver.PendingResult pendingResult;

    public RejectTask(CallActionReceiver receiver, Context context, String callId,
                      BroadcastReceiver.PendingResult pendingResult) {
        this.receiver = receiver;
        this.context = context;
        this.callId = callId;
        this.pendingResult = pendingResult;
    }

    @Override
    public void run() {
        try {
            CallActionReceiver.sendRejectAction(context, callId);
        } catch (Exception e) {
            // Only the exception's class name is logged, so no message text reaches the
            // diagnostics log.
            DiagnosticLog.writeEvent(context, "call_reject_failed", e.getClass().getSimpleName(), null);
        } finally {
            // finish runs even after a failure, because until it does the system treats the
            // broadcast as still running. Run the task only once, since a second finish throws.
            pendingResult.finish();
        }
    }
}
