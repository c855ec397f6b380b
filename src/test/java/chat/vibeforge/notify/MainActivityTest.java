/*
 * Launches MainActivity with an intent that carries call extras and checks that those extras come
 * through unchanged in its initialCallIntent map, including the numeric expiry.
 */
package chat.vibeforge.notify;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void callLaunchKeepsCallExtras() {
        Intent intent = new Intent()
                .putExtra("call_id", "c1").putExtra("caller_name", "Ann")
                .putExtra("channel_name", "Ops").putExtra("call_action", "ring").putExtra("expires_at", 99L);
        // setup() drives the activity through create, start and resume, so whatever reads the
        // launch intent during those steps has already run before the assertions.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("c1", activity.initialCallIntent.get("call_id"));
        assertEquals("Ann", activity.initialCallIntent.get("caller_name"));
        assertEquals(99L, activity.initialCallIntent.get("expires_at"));
    }
}
