/*
 * Checks DiagnosticLog, which appends one JSON object per line to
 * diagnostics/native-receiver.jsonl under the app's files directory. The tests cover three things.
 * Filtering drops some events or fields before writing and adds a timestamp to each line. Rotation
 * moves the old file aside once it grows large. logOnce suppresses a repeated event and outcome
 * pair for a minute.
 */
package support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticLogTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric gives each test a fresh files directory, so every test starts without a log
     * file.
     */
    final File dir = new File(context.getFilesDir(), "diagnostics");

    List<String> lines() throws Exception {
        return Files.readAllLines(new File(dir, "native-receiver.jsonl").toPath());
    }

    @Test
    public void writesFilteredJsonLines() throws Exception {
        DiagnosticLog.writeEvent(context, "service_started", "workers_started", 3);
        DiagnosticLog.writeEvent(context, "free text", null, null);
        DiagnosticLog.writeEvent(context, "service_started", "https://host/secret", null);
        DiagnosticLog.writeEventWithDefaults(context, "masked", "dropped", 5, 12);
        List<String> lines = lines();
        // Four writes give only two lines. The first line keeps all of its fields plus a
        // timestamp; the second line has neither outcome nor value.
        assertEquals(2, lines.size());
        JSONObject first = new JSONObject(lines.get(0));
        assertEquals("service_started", first.getString("event"));
        assertEquals("workers_started", first.getString("outcome"));
        assertEquals(3, first.getInt("value"));
        assertTrue(first.has("timestamp"));
        assertFalse(new JSONObject(lines.get(1)).has("outcome"));
        assertFalse(new JSONObject(lines.get(1)).has("value"));
    }

    @Test
    public void rotatesPast256KiB() throws Exception {
        dir.mkdirs();
        File log = new File(dir, "native-receiver.jsonl");
        // 262,100 zero bytes is 44 bytes short of 256 KiB (262,144). Rotation is still expected,
        // so the new event's line is what carries the file past the limit.
        Files.write(log.toPath(), new byte[262_100]);
        DiagnosticLog.writeEvent(context, "after_rotation", null, null);
        // The old file moves whole to native-receiver.previous.jsonl, and the new event starts a
        // fresh file holding one line.
        assertEquals(262_100, new File(dir, "native-receiver.previous.jsonl").length());
        assertEquals(1, lines().size());
    }

    @Test
    public void logOnceWritesAPairAtMostOnceAMinute() throws Exception {
        DiagnosticLog.logOnce(context, "poll_failed", "IOException", null, 0);
        DiagnosticLog.logOnce(context, "poll_failed", "IOException", null, 0);
        // A different outcome is a different pair, so it is written even though the event name
        // repeats. Of the three calls, the second is the only one dropped.
        DiagnosticLog.logOnce(context, "poll_failed", "SocketTimeoutException", null, 0);
        assertEquals(2, lines().size());
        // Moves the clock 61 s forward, past the one-minute window, so the same pair is written
        // again.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 61_000);
        DiagnosticLog.logOnce(context, "poll_failed", "IOException", null, 0);
        assertEquals(3, lines().size());
    }
}
