/*
 * Static wrappers letting MainActivity appear over the lock screen and turn the screen on.
 */
package support;

import chat.vibeforge.notify.MainActivity;

public abstract class ScreenWakeHelper {
    public static void allowWhenLocked(MainActivity mainActivity) {
        mainActivity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(MainActivity mainActivity) {
        mainActivity.setTurnScreenOn(true);
    }
}
