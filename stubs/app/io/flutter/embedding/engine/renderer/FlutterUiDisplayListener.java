// Stand-in for the UI engine's renderer listener (the engine is not on Maven Central).
package io.flutter.embedding.engine.renderer;

public interface FlutterUiDisplayListener {
    // The renderer stopped drawing to its surface.
    void onFlutterUiNoLongerDisplayed();

    // The renderer drew its first frame.
    void onFlutterUiDisplayed();
}
