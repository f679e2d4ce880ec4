/*
 * Decodes the image named by the source Uri and hands it, with the crop options, to the view. On
 * Crop it writes the window's pixels as a PNG to a new cache file, and that file's Uri becomes the
 * result. A failure to read the image ends the screen at once through fail.
 */
package dradeno.lock.screen.rose.ImageCropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import dradeno.lock.screen.rose.R;

/**
 * The crop screen: shows the source image under its crop window; Crop writes the window's area
 * to a file in the cache and returns its Uri. Back cancels.
 */
public class CropImageActivity extends AppCompatActivity {

    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        cropImageView = findViewById(R.id.cropImageView);

        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.SOURCE);
        Bitmap bitmap;
        // Any exception while opening or reading the stream ends the screen through fail.
        // Try-with-resources closes the stream either way.
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            fail();
            return;
        }
        // decodeStream returns null for data that is not an image, which fails the same way.
        if (bitmap == null) {
            fail();
            return;
        }
        // Unset extras fall back to no guidelines, since null never equals ON. They also fall back
        // to a 1:1 ratio and an unfixed window, so the window covers the whole image.
        cropImageView.setImage(bitmap, (CropImageView.Guidelines) intent.getSerializableExtra(CropImage.GUIDELINES),
                intent.getIntExtra(CropImage.ASPECT_X, 1), intent.getIntExtra(CropImage.ASPECT_Y, 1),
                intent.getBooleanExtra(CropImage.FIX_ASPECT_RATIO, false));

        findViewById(R.id.btn_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crop();
            }
        });
    }

    private void crop() {
        try {
            // createTempFile picks a new unique name each time, so repeated crops never overwrite
            // each other.
            File file = File.createTempFile("cropped", ".png", getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect. The stream is closed
                // before the Uri is returned.
                cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(CropImage.RESULT, Uri.fromFile(file)));
            finish();
        } catch (IOException e) {
            fail();
        }
    }

    private void fail() {
        setResult(204, new Intent());
        finish();
    }
}
