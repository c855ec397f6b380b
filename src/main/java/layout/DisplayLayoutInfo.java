/*
 * Keeps the list exactly as passed, without copying it, so whoever owns the list can still change
 * it.
 */
package layout;

import android.graphics.Rect;

import java.util.List;

// The window's layout as the tracker reports it: the bounds of each display feature (fold or hinge).
public final class DisplayLayoutInfo {
    public final List<Rect> displayFeatures;

    public DisplayLayoutInfo(List<Rect> displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
