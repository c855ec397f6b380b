/*
 * Appends one JSON object per line to a diagnostics file in the app's files directory, keeping at
 * most one rotated previous file once the current one would pass 256 KiB. writeEvent builds the
 * record and does every file step while holding the shared lock. writeEventWithDefaults and
 * logOnce first drop outcome or value by mask bits, and logOnce also throttles per event/outcome
 * key through recentEvents under the same lock. Events or outcomes that tokenFilter rejects are
 * dropped silently, and failures while writing go to AppUtils.report instead of the caller.
 */
package support;

import android.content.Context;
import android.os.SystemClock;

import app.AppUtils;

import checks.Checks;
import checks.EventFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import streams.CloseResource;

import strings.DefaultCharsets;

public final class DiagnosticLog {
    /**
     * Guards both recentEvents and the log files, so throttle checks and appends from different
     * threads do not interleave.
     */
    public static final Object lock = new Object();
    /**
     * Maps an "event|outcome" key to the elapsedRealtime millis of its last accepted write; this
     * class only adds or replaces entries.
     */
    public static final LinkedHashMap recentEvents = new LinkedHashMap();
    public static final EventFilter tokenFilter = new EventFilter(1);

    public static void writeEvent(Context context, String event, String outcome, Integer value) {
        try {
            Checks.checkParameter(context, "context");
            // A rejected event, or a non-null rejected outcome, returns before any JSON is built
            // or any file is touched.
            if (!tokenFilter.accepts(event)) {
                return;
            }
            if (outcome != null && !tokenFilter.accepts(outcome)) {
                return;
            }
            // Instant.toString gives an ISO-8601 UTC timestamp, so a line looks like
            // {"timestamp":"…Z","event":"x","outcome":"y","value":3}; a null outcome or value
            // leaves its key out.
            JSONObject json = new JSONObject().put("timestamp", Instant.now().toString()).put("event", event);
            if (outcome != null) {
                json.put("outcome", outcome);
            }
            if (value != null) {
                json.put("value", value.intValue());
            }
            try {
                synchronized (lock) {
                    File globalLogDir = new File(context.getFilesDir(), "diagnostics");
                    // The result of mkdirs is ignored because it also returns false when the
                    // directory already exists.
                    globalLogDir.mkdirs();
                    File logFile = new File(globalLogDir, "native-receiver.jsonl");
                    String logLine = json.toString() + "\n";
                    if (logFile.exists()) {
                        // The size limit is checked against the encoded byte length of the new
                        // line, not its character count.
                        long fileSize = logFile.length();
                        Charset charset = DefaultCharsets.DEFAULT;
                        byte[] bytes = logLine.getBytes(charset);
                        Checks.checkValue(bytes, "getBytes(...)");
                        // Rotate the log once it would grow past 256 KiB
                        if (fileSize + bytes.length > 262144) {
                            File previousFile = new File(globalLogDir, "native-receiver.previous.jsonl");
                            if (previousFile.exists()) {
                                // Deleting first keeps a single older generation, which the rename
                                // below replaces.
                                previousFile.delete();
                            }
                            if (!logFile.renameTo(previousFile)) {
                                // Rename failed, so truncate the current log instead
                                Checks.checkParameter(charset, "charset");
                                // Opening without append mode cuts the file to zero length, and
                                // the empty write leaves it empty.
                                FileOutputStream fos = new FileOutputStream(logFile);
                                try {
                                    CloseResource.writeText(fos, "", charset);
                                } catch (Throwable th) {
                                    CloseResource.closeFinally(fos, th);
                                    throw th;
                                }
                                fos.close();
                            }
                        }
                    }
                    Charset charset2 = DefaultCharsets.DEFAULT;
                    Checks.checkParameter(logLine, "text");
                    Checks.checkParameter(charset2, "charset");
                    // Append mode puts the line at the end, after any rotation; for example, a
                    // 262,100-byte file and a 100-byte line give 262,200 > 262,144, so the file
                    // rotates and the line starts a new file.
                    FileOutputStream fos2 = new FileOutputStream(logFile, true);
                    try {
                        CloseResource.writeText(fos2, logLine, charset2);
                    } catch (Throwable th2) {
                        CloseResource.closeFinally(fos2, th2);
                        throw th2;
                    }
                    fos2.close();
                    return;
                }
            } catch (Throwable failure) {
                AppUtils.report(failure);
                return;
            }
        } catch (Throwable thrown) {
            // Errors raised before the inner try, such as a failed context check or a
            // JSONException from put, are rethrown unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Bit 4 of mask drops the outcome, bit 8 drops the value
    public static void writeEventWithDefaults(Context context, String event, String outcome, Integer value, int mask) {
        // Other mask bits are ignored; mask 12 writes only the timestamp and event.
        writeEvent(context, event, (mask & 4) != 0 ? null : outcome, (mask & 8) != 0 ? null : value);
    }

    // Writes the event at most once per minute for each event/outcome pair
    public static void logOnce(Context context, String event, String outcome, Integer value, int mask) {
        // Masking happens before the key is built, so a dropped outcome gives a key such as
        // "event|".
        if ((mask & 4) != 0) {
            outcome = null;
        }
        if ((mask & 8) != 0) {
            value = null;
        }
        if (!tokenFilter.accepts(event)) {
            return;
        }
        if (outcome != null && !tokenFilter.accepts(outcome)) {
            return;
        }
        String key = event + "|" + (outcome == null ? "" : outcome);
        // elapsedRealtime is monotonic, so changes to the wall clock do not reset or extend the
        // throttle.
        long now = SystemClock.elapsedRealtime();
        boolean shouldWrite = false;
        synchronized (lock) {
            Long lastWritten = (Long) recentEvents.get(key);
            // A write is allowed when the key is new or at least 60,000 ms old; the time is stored
            // before writing, so a failed write still uses up that minute.
            if (lastWritten == null || now - lastWritten.longValue() >= 60000) {
                recentEvents.put(key, now);
                shouldWrite = true;
            }
        }
        if (shouldWrite) {
            // Called after leaving the lock, and writeEvent takes the lock again for the file
            // work.
            writeEvent(context, event, outcome, value);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown as-is and the method never
        // returns.
        throw (T) thrown;
    }
}
