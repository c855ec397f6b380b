// Stand-in for the UI engine's renderer (the engine is not on Maven Central): it only keeps its listeners.
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;

public class FlutterRenderer {
    /**
     * The listeners are never called here, unlike in the engine's renderer.
     */
    public final List<FlutterUiDisplayListener> listeners = new ArrayList<>();

    // Removes a listener.
    public void removeIsDisplayingFlutterUiListener(FlutterUiDisplayListener listener) {
        listeners.remove(listener);
    }
}
