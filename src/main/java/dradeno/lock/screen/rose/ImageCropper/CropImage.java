/*
 * Builds the Intent that opens CropImageActivity and turns that screen's answer back into a Uri.
 * Each builder setter stores one option as an extra under the keys below, and start launches the
 * screen. The caller's onActivityResult then passes its data to getActivityResult. The activity
 * reads these same keys, so renaming one here means renaming it there too.
 */
package dradeno.lock.screen.rose.ImageCropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the crop screen for a picked image, under request code 203, and reads its result. The
 * screen answers RESULT_OK with the cropped image, or 204 when the image cannot be read or
 * written.
 */
public class CropImage {

    static final String SOURCE = "crop_source";
    static final String GUIDELINES = "crop_guidelines";
    static final String ASPECT_X = "crop_aspect_x";
    static final String ASPECT_Y = "crop_aspect_y";
    static final String FIX_ASPECT_RATIO = "crop_fix_aspect_ratio";
    static final String RESULT = "crop_result";

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    /** The crop screen's result, or null when it gave no data, as when the crop was cancelled. */
    public static ActivityResult getActivityResult(Intent data) {
        // The failure answer carries an empty Intent, so getActivityResult then returns a result
        // whose getUri is null, not null itself.
        return data == null ? null : new ActivityResult(data.getParcelableExtra(RESULT));
    }

    public static class ActivityBuilder {

        private final Intent intent = new Intent();

        ActivityBuilder(Uri source) {
            intent.putExtra(SOURCE, source);
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            intent.putExtra(GUIDELINES, guidelines);
            return this;
        }

        /** The crop window is moved with one finger only; there is no two-finger resizing to set. */
        public ActivityBuilder setMultiTouchEnabled(boolean multiTouchEnabled) {
            return this;
        }

        /**
         * Only whole numbers are kept. With setFixAspectRatio(true), 16 and 9 give the largest
         * 16:9 window. When this is never called, the screen uses 1 and 1.
         */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            intent.putExtra(ASPECT_X, aspectX);
            intent.putExtra(ASPECT_Y, aspectY);
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            intent.putExtra(FIX_ASPECT_RATIO, fixAspectRatio);
            return this;
        }

        public void start(Activity activity) {
            // setClass aims the Intent at the crop screen, and request code 203 comes back to the
            // caller's onActivityResult.
            activity.startActivityForResult(intent.setClass(activity, CropImageActivity.class), 203);
        }
    }

    public static class ActivityResult {

        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }
}
