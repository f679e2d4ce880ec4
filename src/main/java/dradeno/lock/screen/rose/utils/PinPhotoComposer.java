/*
 * Decodes the pin-lock background from resources, and builds a pin by stamping a photo through a
 * shape's alpha.
 */
package dradeno.lock.screen.rose.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import dradeno.lock.screen.rose.R;

/**
 * Draws the pins: the pin-lock background, and a photo cut to a pin shape.
 */
public class PinPhotoComposer {

    private Context context;

    public PinPhotoComposer(Context context) {
        this.context = context;
    }

    public Bitmap getBackgroundBitmap() {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.pin_lock_background);
    }

    /**
     * The photo scaled to the shape's size, kept only where the shape is opaque.
     */
    public static Bitmap maskWithShape(Bitmap photo, Bitmap shape) {
        Bitmap pin = Bitmap.createBitmap(shape.getWidth(), shape.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pin);
        // The shape is drawn first so its alpha becomes the destination that the photo is masked
        // against.
        canvas.drawBitmap(shape, 0, 0, null);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps the photo only where the shape left alpha. FILTER_BITMAP_FLAG smooths the
        // scaling.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The photo is stretched to the shape's size without keeping its ratio, so an 800x600
        // photo on a 200x200 shape becomes 200x200.
        canvas.drawBitmap(photo, null, new Rect(0, 0, pin.getWidth(), pin.getHeight()), paint);
        return pin;
    }
}
