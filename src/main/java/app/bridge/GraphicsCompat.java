/*
 * Exposes newer framework calls as plain static helpers: copying a font into a builder, reading
 * the font of the first shaped glyph, shaping a single space, widening a network request to other
 * apps' networks, and deferring a surface transaction to the next draw. The methods share no state
 * and need no call order; each simply forwards to the framework.
 */
package app.bridge;

import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.net.NetworkRequest;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

// Static wrappers around newer graphics and network framework APIs.
public abstract class GraphicsCompat {

    public static Font.Builder newFontBuilder(
        Font font) {
        return new Font.Builder(font);
    }

    public static Font getFirstFont(
        PositionedGlyphs glyphs) {
        // Index 0 is the first glyph of the run, so for shapeSpace output this is the font chosen
        // for the space.
        return glyphs.getFont(0);
    }

    // Shapes a single space character with the given paint.
    public static PositionedGlyphs shapeSpace(
        Paint paint) {
        // Text " " shaped from index 0 for 1 character, with a context of the same single
        // character, at origin (0, 0), left-to-right.
        return TextRunShaper.shapeTextRun(
            " ", 0, 1, 0, 1, 0.0f, 0.0f, false, paint);
    }

    public static void includeOtherUidNetworks(
        NetworkRequest.Builder builder) {
        builder.setIncludeOtherUidNetworks(true);
    }

    public static void applyTransactionOnDraw(
        AttachedSurfaceControl control,
        SurfaceControl.Transaction transaction) {
        control.applyTransactionOnDraw(transaction);
    }
}
