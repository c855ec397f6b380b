/*
 * A view that draws the newest image from an ImageReader. The reader's listener swaps in each new
 * image and asks for a redraw, and onDraw wraps that image's hardware buffer as a bitmap; at most
 * one image is held at a time.
 */
package app.bridge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.view.View;

// Shows the frames an ImageReader receives, until detach() stops it.
public final class ImageOverlay extends View {
    public final ImageReader imageReader;
    public Image currentImage;

    public ImageOverlay(Context context, ImageReader imageReader) {
        super(context);
        this.imageReader = imageReader;
        // Passing a null handler makes the listener run on the looper of the thread that builds
        // the view.
        imageReader.setOnImageAvailableListener(reader -> {
            Image next = reader.acquireLatestImage();
            if (next != null) {
                // The old image is closed first, because an image that stays open keeps one of the
                // reader's limited slots.
                closeImage();
                currentImage = next;
                invalidate();
            }
        }, null);
    }

    public void detach() {
        // The listener is removed first, so no new image can arrive after the current one is
        // closed.
        imageReader.setOnImageAvailableListener(null, null);
        closeImage();
        invalidate();
    }

    private void closeImage() {
        if (currentImage != null) {
            currentImage.close();
            currentImage = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until an image that has a hardware buffer has arrived.
        if (currentImage != null && currentImage.getHardwareBuffer() != null) {
            Bitmap bitmap = Bitmap.wrapHardwareBuffer(currentImage.getHardwareBuffer(), null);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, 0f, 0f, null);
            }
        }
    }
}
