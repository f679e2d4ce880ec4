/*
 * Shows the saved photo pins over the pin-lock background. For each pin, showPin reads the photo
 * path and shape index stored under that pin's keys, decodes the photo and masks it with that
 * shape.
 */
package dradeno.lock.screen.rose.activity.photopasscode;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.ImageView;

import dradeno.lock.screen.rose.R;
import dradeno.lock.screen.rose.utils.PinPhotoComposer;
import dradeno.lock.screen.rose.utils.PinShapeProvider;
import dradeno.lock.screen.rose.utils.PreferenceStore;
import dradeno.lock.screen.rose.utils.UriBitmapLoader;

/**
 * The photo pins as set: the pin-lock background with the saved normal and pressed pins, each
 * masked with its saved shape.
 */
public class PhotoPasscodeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar so the background fills the whole screen.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_photo_passcode);

        ((ImageView) findViewById(R.id.img_PinLock_Background))
                .setImageBitmap(new PinPhotoComposer(this).getBackgroundBitmap());
        showPin(R.id.img_NormalPin, "prf_selected_uri_normal_pin", "prf_sel_normal_pin_img_shape_position");
        showPin(R.id.img_PressedPin, "prf_selected_uri_pressed_pin", "prf_sel_pressed_pin_img_shape_position");
    }

    private void showPin(int viewId, String pathKey, String shapeKey) {
        // The stored string is parsed as a Uri and only its path part is decoded, so it must name
        // a local file.
        String path = PreferenceStore.getString(getApplicationContext(), pathKey, "");
        // A missing shape falls back to index 0, the first shape. A stored index must be 0 to 9
        // for PinShapeProvider.
        int shape = PreferenceStore.getInt(getApplicationContext(), shapeKey, 0);

        ((ImageView) findViewById(viewId)).setImageBitmap(PinPhotoComposer.maskWithShape(
                UriBitmapLoader.load(Uri.parse(path)), new PinShapeProvider(this).getShape(shape)));
    }
}
