// Stand-in for the UI engine's renderer (the engine is not on Maven Central): it only keeps its listeners.
package io.flutter.embedding.engine.renderer;

import java.util.ArrayList;
import java.util.List;

public class j_2 {
    public final List<k_2> listeners = new ArrayList<>();

    // Removes a listener.
    public void e(k_2 listener) {
        listeners.remove(listener);
    }
}
