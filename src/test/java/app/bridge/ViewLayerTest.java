/*
 * Robolectric tests for the view-side bridge pieces: decoding key-event replies in binary and JSON
 * form, routing window layout to the view or to a sink, removing the image overlay when the first
 * frame renders, and the compat wrappers around framework calls. Results are gathered in plain
 * lists and counters and compared at the end.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.Paint;
import android.media.ImageReader;
import android.net.NetworkRequest;
import android.view.WindowInsets;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import layout.DisplayLayoutInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewLayerTest {
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects every handled flag in the order it arrives, and the first test compares the whole
     * sequence.
     */
    final List<Boolean> handled = new ArrayList<>();

    @Test
    public void keyEventRepliesTellTheCallback() throws Exception {
        KeyEventBinaryReply binary = new KeyEventBinaryReply(handled::add);
        // A buffer that starts with 1 counts as handled, while 0, an empty buffer and null all
        // count as not handled; these give the first four entries.
        binary.reply(ByteBuffer.wrap(new byte[]{1, 0}));
        binary.reply(ByteBuffer.wrap(new byte[]{0}));
        binary.reply(ByteBuffer.allocate(0));
        binary.reply(null);
        // The JSON replies go through a bridge wrapped around another bridge that holds the
        // callback, and they have to land in the same list.
        NotificationBridge json = new NotificationBridge(new NotificationBridge((KeyHandledCallback) handled::add));
        // handled set to true gives true, while a missing key and a null reply both give false.
        json.reply(new JSONObject().put("handled", true));
        json.reply(new JSONObject());
        json.reply(null);
        assertEquals(List.of(true, false, false, false, true, false, false), handled);
    }

    @Test
    public void displayLayoutGoesToTheViewOrTheSink() {
        EngineView view = new EngineView(context);
        DisplayLayoutInfo info = new DisplayLayoutInfo(Collections.emptyList());
        // With 0 the layout lands in the view's field; with 1 it goes to the sink instead.
        new DisplayFeatureConsumer(0, view).accept(info);
        assertSame(info, view.displayLayout);
        List<DisplayLayoutInfo> sunk = new ArrayList<>();
        new DisplayFeatureConsumer(1, (features.DisplayFeatureSink) sunk::add).accept(info);
        assertEquals(List.of(info), sunk);
    }

    @Test
    public void firstFrameReleasesTheOverlayUnlessItIsTheSurface() {
        EngineView view = new EngineView(context);
        ImageReader reader = ImageReader.newInstance(4, 4, ImageFormat.PRIVATE, 2);
        view.imageOverlay = new ImageOverlay(context, reader);
        view.addView(view.imageOverlay);
        FlutterRenderer renderer = new FlutterRenderer();
        int[] ran = {0};
        // On the first frame the listener has to unregister itself, run the task once, clear the
        // overlay field and remove the overlay from the view.
        OverlayFirstFrameListener listener = new OverlayFirstFrameListener(view, renderer, () -> ran[0]++);
        renderer.listeners.add(listener);
        listener.onFlutterUiDisplayed();
        assertTrue(renderer.listeners.isEmpty());
        assertEquals(1, ran[0]);
        assertNull(view.imageOverlay);
        assertEquals(0, view.getChildCount());

        // When the overlay is also the surface it has to stay, though the task still runs, which
        // brings the count to 2.
        ImageOverlay surface = new ImageOverlay(context, ImageReader.newInstance(4, 4, ImageFormat.PRIVATE, 2));
        view.renderSurface = surface;
        view.imageOverlay = surface;
        new OverlayFirstFrameListener(view, renderer, () -> ran[0]++).onFlutterUiDisplayed();
        assertSame(surface, view.imageOverlay);
        assertEquals(2, ran[0]);
    }

    @Test
    public void compatWrappersReachTheFramework() {
        Insets insets = Insets.of(1, 2, 3, 4);
        WindowInsets.Builder builder = new WindowInsets.Builder();
        // Insets set for the status bars have to read back unchanged.
        PlatformCompat.setInsetsForType(builder, WindowInsets.Type.statusBars(), insets);
        assertEquals(insets, builder.build().getInsets(WindowInsets.Type.statusBars()));
        ActivityManager manager = context.getSystemService(ActivityManager.class);
        // Robolectric records no process exits, so the list is empty.
        assertTrue(PlatformCompat.getProcessExitReasons(manager, context.getPackageName()).isEmpty());
        NetworkRequest.Builder request = new NetworkRequest.Builder();
        // The request's string form has to differ before and after the call, which shows the
        // wrapper changed the builder.
        String ownUidOnly = request.build().toString();
        GraphicsCompat.includeOtherUidNetworks(request);
        assertNotEquals(ownUidOnly, request.build().toString());
        // shapeSpace has to return an object for a default Paint.
        assertFalse(GraphicsCompat.shapeSpace(new Paint()) == null);
    }
}
