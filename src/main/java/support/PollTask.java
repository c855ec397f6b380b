/*
 * Runs one of two endless polling loops for a CallSignalingService, chosen by kind. Each pass
 * re-reads workersStarted and calls loadServerConfig, taking the base URL and token from the
 * returned pair; a cleared flag or a null config ends the loop and the task. The notification loop
 * waits 3 s after a success and 1.5 s after a failure, while the call loop retries at once after a
 * success and waits 1.5 s only after a failure. Poll failures go to DiagnosticLog.logOnce by
 * exception class name, at most once a minute per name.
 */
package support;

import android.util.Log;

import chat.vibeforge.notify.CallSignalingService;

import strings.StringUtils;
import tuples.NotificationEntry;

public final class PollTask implements Runnable {
    /**
     * 0 selects notification polling; any other value selects call polling.
     */
    public final int kind;
    public final CallSignalingService service;

    public PollTask(CallSignalingService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            NotificationEntry config;
            // kind 0 polls notifications, any other kind polls calls
            switch (this.kind) {
                case 0:
                    while (service.workersStarted && (config = service.loadServerConfig()) != null) {
                        String serverBaseUrl = (String) config.first;
                        String token = (String) config.second;
                        try {
                            service.pollNotifications(serverBaseUrl, token);
                        } catch (Exception exception) {
                            Log.w("RelayNotifyService", "Notification polling failed", exception);
                            // getSimpleName is empty for anonymous classes, which is why a blank
                            // name falls back to "Exception".
                            String exceptionCategory = exception.getClass().getSimpleName();
                            String category = StringUtils.isBlank(exceptionCategory) ? "Exception" : exceptionCategory;
                            // Mask 24 includes bit 8, dropping the value while the outcome is
                            // kept, so throttling is keyed as in
                            // "notification_poll_failed|IOException".
                            DiagnosticLog.logOnce(service, "notification_poll_failed", category, null, 24);
                            // Sleeping is skipped once stopped so the thread exits without delay.
                            if (service.workersStarted) {
                                Thread.sleep(1500L);
                            }
                            // Skips the 3 s success delay after a failure.
                            continue;
                        }
                        if (service.workersStarted) {
                            Thread.sleep(3000L);
                        }
                    }
                    return;
                default:
                    while (service.workersStarted && (config = service.loadServerConfig()) != null) {
                        String serverBaseUrl = (String) config.first;
                        String token = (String) config.second;
                        try {
                            service.pollCalls(serverBaseUrl, token);
                        } catch (Exception exception) {
                            String exceptionCategory = exception.getClass().getSimpleName();
                            String category = StringUtils.isBlank(exceptionCategory) ? "Exception" : exceptionCategory;
                            DiagnosticLog.logOnce(service, "call_poll_failed", category, null, 24);
                            if (service.workersStarted) {
                                Thread.sleep(1500L);
                            }
                        }
                    }
                    return;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
