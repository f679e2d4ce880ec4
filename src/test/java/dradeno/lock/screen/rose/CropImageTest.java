/*
 * Tests the crop screen with a generated photo whose pixel colours encode their own coordinates,
 * so a cropped file shows exactly which region it came from. cropScreen sends the same builder
 * request that the photo-PIN screen sends, takes the recorded for-result intent instead of letting
 * it run, and builds CropImageActivity from it. The tests then check the finishing state, the
 * result code and the returned file.
 */
package dradeno.lock.screen.rose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import dradeno.lock.screen.rose.ImageCropper.CropImage;
import dradeno.lock.screen.rose.ImageCropper.CropImageActivity;
import dradeno.lock.screen.rose.ImageCropper.CropImageView;

/** The crop screen, started as the photo-PIN screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class CropImageTest {

    /** A photo whose every pixel tells where it is: red is x, green is y. */
    static Uri photo(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Example: pixel (65, 3) gets red 65 and green 3, which is 0xFF410300; blue is
                // always 0.
                bitmap.setPixel(x, y, 0xFF000000 | x << 16 | y << 8);
            }
        }
        // The file goes in the Robolectric application's cache directory, so the crop screen can
        // open it through a file Uri.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static Activity cropScreen(Uri source) {
        Activity caller = Robolectric.setupActivity(Activity.class);
        // A fixed 13:13 ratio gives a square window, and with multi-touch off a single pointer
        // drags the window.
        CropImage.activity(source).setGuidelines(CropImageView.Guidelines.ON).setMultiTouchEnabled(false)
                .setAspectRatio(13, 13).setFixAspectRatio(true).start(caller);
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        // 203 is the code the crop result comes back under, the same one the photo-PIN tests
        // expect.
        assertEquals(203, request.requestCode);
        return Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
    }

    @Test
    public void cropReturnsAFileWithTheWindowsPixelsAfterADrag() throws Exception {
        Activity screen = cropScreen(photo("wide.png", 240, 160));
        View view = screen.findViewById(R.id.cropImageView);
        // A drag of 25 image pixels to the right, on the image as fitted to the view.
        float scale = Math.min(view.getWidth() / 240f, view.getHeight() / 160f);
        long now = SystemClock.uptimeMillis();
        // Both events carry the same timestamps and y, so the drag is purely horizontal, 25 image
        // pixels long once converted by scale.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10 + 25 * scale, 10, 0));
        // The crop button makes the screen write the cropped file, set its result and finish, all
        // checked below.
        screen.findViewById(R.id.btn_crop).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Uri result = CropImage.getActivityResult(shadowOf(screen).getResultIntent()).getUri();
        Bitmap cropped = BitmapFactory.decodeFile(result.getPath());
        // The largest 13:13 window of 240x160 is 160x160 at x 40; dragged, it starts at x 65.
        assertEquals(160, cropped.getWidth());
        assertEquals(160, cropped.getHeight());
        // Samples x and y at 0, 53, 106 and 159, covering both edges; the red value must be x plus
        // 65 (40 from centring plus the 25-pixel drag), so the last column expects red 224.
        for (int x = 0; x < 160; x += 53) {
            for (int y = 0; y < 160; y += 53) {
                assertEquals(0xFF000000 | (x + 65) << 16 | y << 8, cropped.getPixel(x, y));
            }
        }
    }

    @Test
    public void sourceThatCannotBeReadGives204() {
        // The source cannot be opened, so the screen already finishes during setup with result 204
        // and no Uri, before any tap.
        Activity screen = cropScreen(Uri.fromFile(new File("/no/such/photo.png")));
        assertTrue(screen.isFinishing());
        assertEquals(204, shadowOf(screen).getResultCode());
        assertNull(CropImage.getActivityResult(shadowOf(screen).getResultIntent()).getUri());
    }
}
