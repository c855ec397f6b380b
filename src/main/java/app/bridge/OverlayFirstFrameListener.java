/*
 * Waits for the renderer's first displayed frame and then runs a one-time follow-up. It first
 * unregisters itself so later frames don't trigger it again, then runs the pending task. After
 * that it tears down the view's image overlay, but only when that overlay is not serving as the
 * view's render surface. The view's imageOverlay field is the only state it changes.
 */
package app.bridge;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;

import tasks.PendingTask;

// Renderer listener: on onFlutterUiDisplayed() it stops listening, runs the callback and releases
// the image overlay unless that overlay is the view's render surface.
public final class OverlayFirstFrameListener implements
        FlutterUiDisplayListener {
    public final EngineView view;
    public final FlutterRenderer renderer;
    public final PendingTask callback;

    public OverlayFirstFrameListener(
            EngineView view,
            FlutterRenderer renderer,
            PendingTask callback) {
        this.view = view;
        this.renderer = renderer;
        this.callback = callback;
    }

    @Override
    public void onFlutterUiNoLongerDisplayed() {
    }

    @Override
    public void onFlutterUiDisplayed() {
        // Removal comes before the callback, so the callback runs at most once for this
        // registration.
        renderer.removeIsDisplayingFlutterUiListener(this);
        callback.run();

        // When the image overlay is the render surface, it is left attached and open.
        if (!(view.renderSurface instanceof ImageOverlay)) {
            var old = view.imageOverlay;
            if (old != null) {
                old.detach();

                // The field is read again after detach rather than reusing old, so the reader is
                // closed and the view removed only if the overlay is still set.
                if (view.imageOverlay != null) {
                    view.imageOverlay.imageReader.close();
                    view.removeView(view.imageOverlay);
                    view.imageOverlay = null;
                }
            }
        }
    }
}
