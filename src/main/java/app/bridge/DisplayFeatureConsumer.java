package app.bridge;

import callbacks.ObjectConsumer;
import features.DisplayFeatureSink;
import layout.DisplayLayoutInfo;

// Forwards display layout updates to the view (kind 0) or, for any other kind,
// to a display feature sink.
public final class DisplayFeatureConsumer implements
        ObjectConsumer {
    public final Object target;
    public final int kind;

    /**
     * Kind decides how target is cast. 0 needs an EngineView and any other value a
     * DisplayFeatureSink. A mismatch only fails, with ClassCastException, when accept runs.
     */
    public DisplayFeatureConsumer(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void accept(Object raw) {
        switch (kind) {
            case 0:
                ((EngineView) target)
                        .setWindowInfoListenerDisplayFeatures(
                                (DisplayLayoutInfo) raw);
                break;
            default:
                ((DisplayFeatureSink) target)
                        .onLayoutChanged((DisplayLayoutInfo) raw);
                break;
        }
    }
}
