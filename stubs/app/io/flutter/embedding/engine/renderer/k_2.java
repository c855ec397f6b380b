// Stand-in for the UI engine's renderer listener (the engine is not on Maven Central).
package io.flutter.embedding.engine.renderer;

public interface k_2 {
    // The renderer stopped drawing to its surface.
    void a();

    // The renderer drew its first frame.
    void b();
}
