/*
 * Looks up the NotificationManager once, when constructed, and exposes it as a final field.
 */
package compat;

import android.app.NotificationManager;
import android.content.Context;

public final class NotificationsHelper {
    public final NotificationManager manager;

    public NotificationsHelper(Context context) {
        this.manager = context.getSystemService(NotificationManager.class);
    }
}
