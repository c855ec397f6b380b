/*
 * A thin static wrapper around Context.startForegroundService that does no level check of its own.
 */
package compat;

import android.content.Context;
import android.content.Intent;

public abstract class ContextHelper {
    // Context.startForegroundService exists from API 26; callers check the level first.
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
