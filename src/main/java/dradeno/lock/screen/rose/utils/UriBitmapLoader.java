/*
 * Decodes the Uri's path part as a local file. decodeFile returns null when the file is missing or
 * is not an image.
 */
package dradeno.lock.screen.rose.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

/**
 * Decodes the image file that a Uri names.
 */
public class UriBitmapLoader {

    public static Bitmap load(Uri uri) {
        return BitmapFactory.decodeFile(uri.getPath());
    }
}
