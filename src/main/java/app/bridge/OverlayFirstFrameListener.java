package app.bridge;

import tasks.PendingTask;

// Renderer listener: on b() it stops listening, runs the callback and releases
// the image overlay unless that overlay is the view's render surface.
public final class OverlayFirstFrameListener implements
        io.flutter.embedding.engine.renderer.k_2 {
    public final EngineView view;
    public final io.flutter.embedding.engine.renderer.j_2 renderer;
    public final PendingTask callback;

    public OverlayFirstFrameListener(
            EngineView view,
            io.flutter.embedding.engine.renderer.j_2 renderer,
            PendingTask callback) {
        this.view = view;
        this.renderer = renderer;
        this.callback = callback;
    }

    @Override
    public void a() {
    }

    @Override
    public void b() {
        renderer.e(this);
        callback.run();

        // When the image overlay is the render surface it is still in use and is kept.
        if (!(view.renderSurface instanceof ImageOverlay)) {
            var old = view.imageOverlay;
            if (old != null) {
                old.detach();

                // The field is read again after detach(). The reader is closed and the view
                // removed only if the field is still set then. The field always ends null on this
                // path.
                if (view.imageOverlay != null) {
                    view.imageOverlay.imageReader.close();
                    view.removeView(view.imageOverlay);
                    view.imageOverlay = null;
                }
            }
        }
    }
}
