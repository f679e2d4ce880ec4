/*
 * Maps a shape index to one of ten drawables and decodes a new bitmap on every call.
 */
package dradeno.lock.screen.rose.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import dradeno.lock.screen.rose.R;

/**
 * The ten pin shapes, each opaque where the pin shows and transparent elsewhere.
 */
public class PinShapeProvider {

    /**
     * A stored shape index refers to a position in this array, so reordering it changes which
     * shape saved pins show.
     */
    private static final int[] SHAPES = {R.drawable.pin_shape_0, R.drawable.pin_shape_1,
            R.drawable.pin_shape_2, R.drawable.pin_shape_3, R.drawable.pin_shape_4,
            R.drawable.pin_shape_5, R.drawable.pin_shape_6, R.drawable.pin_shape_7,
            R.drawable.pin_shape_8, R.drawable.pin_shape_9};

    private Context context;

    public PinShapeProvider(Context context) {
        this.context = context;
    }

    /**
     * index must be 0 to 9; any other value throws ArrayIndexOutOfBoundsException.
     */
    public Bitmap getShape(int index) {
        return BitmapFactory.decodeResource(context.getResources(), SHAPES[index]);
    }
}
