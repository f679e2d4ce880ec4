/*
 * Keeps the crop window in bitmap pixels and converts to screen pixels only when drawing and
 * touching. setImage sizes and centres the window. onDraw fits the image to the view with scale()
 * and draws the window over it. onTouchEvent turns finger moves into offsets in image pixels.
 * getCroppedImage cuts the window straight out of the source bitmap, so the result keeps full
 * resolution whatever the view's size. setImage must run before the view is cropped.
 */
package dradeno.lock.screen.rose.ImageCropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows an image fitted to the view with a crop window over it, which one finger drags within
 * the image. The window is the largest of the requested aspect ratio, or the whole image when the
 * ratio is not fixed.
 */
public class CropImageView extends View {

    /** The window's thirds are drawn over it when ON. */
    public enum Guidelines {
        OFF, ON
    }

    private Bitmap bitmap;
    private Guidelines guidelines = Guidelines.OFF;
    private final Rect window = new Rect();
    private final Paint paint = new Paint();
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
    }

    public void setImage(Bitmap bitmap, Guidelines guidelines, int aspectX, int aspectY, boolean fixAspectRatio) {
        this.bitmap = bitmap;
        this.guidelines = guidelines;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (fixAspectRatio) {
            // Compares the two ratios by cross-multiplying in long, and the side that is too long
            // gets cut. Example: a 400x300 image at 16:9 gives 400*9 = 3600 < 300*16 = 4800, so
            // height = 400*9/16 = 225 and top = (300-225)/2 = 37 after integer division.
            if ((long) width * aspectY > (long) height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        int left = (bitmap.getWidth() - width) / 2;
        int top = (bitmap.getHeight() - height) / 2;
        window.set(left, top, left + width, top + height);
        invalidate();
    }

    /** The image's pixels inside the crop window. */
    public Bitmap getCroppedImage() {
        return Bitmap.createBitmap(bitmap, window.left, window.top, window.width(), window.height());
    }

    private float scale() {
        // Returns the largest factor that still fits the whole image in the view. A 400x300 image
        // in a 1080x1920 view gets min(2.7, 6.4) = 2.7 and is drawn 1080x810, 555 pixels from the
        // top.
        return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        float scale = scale();
        float left = (getWidth() - bitmap.getWidth() * scale) / 2;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2;
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + bitmap.getWidth() * scale,
                top + bitmap.getHeight() * scale), null);

        RectF frame = new RectF(left + window.left * scale, top + window.top * scale,
                left + window.right * scale, top + window.bottom * scale);
        canvas.drawRect(frame, paint);
        if (guidelines == Guidelines.ON) {
            for (int third = 1; third < 3; third++) {
                float x = frame.left + frame.width() * third / 3;
                float y = frame.top + frame.height() * third / 3;
                canvas.drawLine(x, frame.top, x, frame.bottom, paint);
                canvas.drawLine(frame.left, y, frame.right, y, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE && bitmap != null) {
            float scale = scale();
            int dx = Math.round((event.getX() - lastX) / scale);
            int dy = Math.round((event.getY() - lastY) / scale);
            // Clamps the offset so the window stays inside the bitmap. With window.left at 50, a
            // drag of -80 image pixels becomes -50.
            dx = Math.max(-window.left, Math.min(dx, bitmap.getWidth() - window.right));
            dy = Math.max(-window.top, Math.min(dy, bitmap.getHeight() - window.bottom));
            window.offset(dx, dy);
            // lastX advances only by the distance the window actually moved. A clamped remainder
            // therefore stays pending, and the window follows again only once the finger comes
            // back past that point. Moves that round to 0 likewise add up instead of being lost.
            lastX += dx * scale;
            lastY += dy * scale;
            invalidate();
        } else {
            // Down, up and other events only record the finger's position, so the next move is
            // measured from there. Returning true keeps the move events coming.
            lastX = event.getX();
            lastY = event.getY();
        }
        return true;
    }
}
