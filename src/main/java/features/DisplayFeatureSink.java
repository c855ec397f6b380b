/*
 * Callback for each new window layout, for receivers other than EngineView.
 */
package features;

import layout.DisplayLayoutInfo;

// Receives window layout changes for a part other than the engine view.
public interface DisplayFeatureSink {
    void onLayoutChanged(DisplayLayoutInfo info);
}
