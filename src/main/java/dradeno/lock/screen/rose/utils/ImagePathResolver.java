/*
 * Copies a file into the app's files folder under the same file name and returns the copy's
 * absolute path.
 */
package dradeno.lock.screen.rose.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps a cropped image: copies it from the cache into the app's files, which last across
 * restarts, and gives the kept file's path.
 */
public class ImagePathResolver {

    public static String resolve(Context context, String path) {
        File source = new File(path);
        File kept = new File(context.getFilesDir(), source.getName());
        try {
            // REPLACE_EXISTING lets a later file with the same name overwrite the earlier copy. An
            // IOException is rethrown unchecked, so callers need not declare it.
            Files.copy(source.toPath(), kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return kept.getAbsolutePath();
    }
}
