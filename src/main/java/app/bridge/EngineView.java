/*
 * A frame layout whose public fields the bridge code reads and writes directly: the surface, the
 * temporary image overlay and the last display layout reported.
 */
package app.bridge;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import layout.DisplayLayoutInfo;

// The app's view: holds the surface the UI layer renders to and, until the first frame, an image overlay.
public final class EngineView extends FrameLayout {
    public View renderSurface;
    public ImageOverlay imageOverlay;
    public DisplayLayoutInfo displayLayout;

    public EngineView(Context context) {
        super(context);
    }

    // Keeps the latest window layout for the UI layer.
    public void setWindowInfoListenerDisplayFeatures(DisplayLayoutInfo info) {
        // Each report replaces the one before, so nothing of earlier layouts is kept.
        displayLayout = info;
    }
}
