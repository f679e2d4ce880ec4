/*
 * Lets the user pick one gallery photo for the normal state and one for the pressed state of a PIN
 * key, crop each to a square, mask it with one of ten shapes and keep the choice in preferences. A
 * tap on a pin image opens the gallery picker, onActivityResult passes the picked image to the
 * cropper, and the cropped result goes to applyPickedPhoto, which shows the masked photo and
 * stores its path with the "NP" or "PP" flag. Two horizontal shape lists share one list of shape
 * bitmaps; a tap in either re-masks that pin's stored photo and stores the chosen shape position.
 * Done moves on to PhotoPasscodeActivity only once both flags are set.
 */
package dradeno.lock.screen.rose.activity.photopasscode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import dradeno.lock.screen.rose.ImageCropper.CropImage;
import dradeno.lock.screen.rose.ImageCropper.CropImageView;
import dradeno.lock.screen.rose.R;
import dradeno.lock.screen.rose.utils.ImagePathResolver;
import dradeno.lock.screen.rose.utils.PinShapeProvider;
import dradeno.lock.screen.rose.utils.PinPhotoComposer;
import dradeno.lock.screen.rose.utils.PreferenceStore;
import dradeno.lock.screen.rose.utils.UriBitmapLoader;
import dradeno.lock.screen.rose.utils.PinItemAnimator;

public class PhotoPasscodeSetActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView normalPinImage;
    ImageView backButton;
    ImageView normalBackButton;
    ImageView pressedBackButton;
    ImageView pressedPinImage;
    ImageView pinBackground;

    ImageView donePinButton;
    ImageView normalEditButton;
    ImageView pressedEditButton;

    LinearLayout normalShapeLayout;
    LinearLayout pressedShapeLayout;
    LinearLayout pinMenuLayout;

    RecyclerView normalShapeList;
    RecyclerView pressedShapeList;

    Activity activity;

    /**
     * The paths are set by applyPickedPhoto and written to preferences; the Uri strings are read
     * back from preferences and are what restoreSavedPhotos and the shape lists decode.
     */
    String normalPath;
    String pressedPath;
    String normalPinUri;
    String pressedPinUri;

    Boolean photoPinEnabled;

    /**
     * Set only in applyPickedPhoto: the decoded photo and its masked copy shown in the pin image.
     */
    Bitmap normalPhoto;
    Bitmap pressedPhoto;
    Bitmap normalPinBitmap;
    Bitmap pressedPinBitmap;

    /**
     * Indexes into shapeBitmaps and shapeProvider, read from preferences with default 0 and
     * replaced when a shape is tapped; only values 0 to 9 match a built shape.
     */
    int normalShapePosition;
    int pressedShapePosition;

    PinPhotoComposer pinRenderer;
    PinShapeProvider shapeProvider;

    NormalShapeAdapter normalAdapter;
    PressedShapeAdapter pressedAdapter;

    /**
     * Records which pin the pending gallery pick is for. onClick sets both before launching the
     * picker, but applyPickedPhoto reads only pickingNormal, so any result arriving while it is
     * false goes to the pressed pin. pickingNormal is kept across a recreation of the screen.
     */
    boolean pickingNormal = false;
    boolean pickingPressed = false;

    /**
     * One list instance is handed to both adapters, so the normal and pressed lists show the same
     * ten shapes.
     */
    ArrayList<Bitmap> shapeBitmaps = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker and crop results can reach a recreated instance, so restoring the flag here
        // lets applyPickedPhoto still route the photo to the pin that was tapped.
        if (savedInstanceState != null) {
            pickingNormal = savedInstanceState.getBoolean("pickingNormal");
        }
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_photo_pass_code_set);

        // Used as the Context for the composer and shape provider built below.
        activity = this;
        pinRenderer = new PinPhotoComposer(activity);
        shapeProvider = new PinShapeProvider(activity);

        // Must run first: setupPinPicker writes to the views found in bindViews, and calling it
        // earlier would hit null fields.
        bindViews();
        setupPinPicker();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("pickingNormal", pickingNormal);
    }

    private void bindViews() {
        normalPinImage = findViewById(R.id.img_NormalPin);
        pressedPinImage = findViewById(R.id.img_PressedPin);

        donePinButton = findViewById(R.id.btn_PhotoPinDone);
        normalBackButton = findViewById(R.id.btn_back_NormalPin);
        pressedBackButton = findViewById(R.id.btn_back_PressedPin);

        normalShapeList = findViewById(R.id.shapeNormalPin_recyclerview);
        pressedShapeList = findViewById(R.id.shapePressedPin_recyclerview);

        normalShapeLayout = findViewById(R.id.layout_NormalPinShape);
        pressedShapeLayout = findViewById(R.id.layout_PressedPinShape);

        pinBackground = findViewById(R.id.img_PinLock_Background);

        backButton = findViewById(R.id.btn_back);
        pinMenuLayout = findViewById(R.id.layout_pin_menu);

        normalEditButton = findViewById(R.id.btn_NormalPinShapeEdit);
        pressedEditButton = findViewById(R.id.btn_PressedPinShapeEdit);

        normalPinImage.setOnClickListener(this);
        pressedPinImage.setOnClickListener(this);

        donePinButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        pressedBackButton.setOnClickListener(this);
        normalBackButton.setOnClickListener(this);

        normalEditButton.setOnClickListener(this);
        pressedEditButton.setOnClickListener(this);
    }

    /**
     * Reads the saved pin state from preferences, builds the ten shape bitmaps and the two
     * adapters, redraws saved photos, then attaches both lists.
     */
    private void setupPinPicker() {
        pinBackground.setImageBitmap(pinRenderer.getBackgroundBitmap());

        photoPinEnabled = PreferenceStore.getBoolean(getApplicationContext(), "prf_pin_lock_photo", false);

        normalShapePosition = PreferenceStore.getInt(getApplicationContext(), "prf_sel_normal_pin_img_shape_position", 0);

        pressedShapePosition = PreferenceStore.getInt(getApplicationContext(), "prf_sel_pressed_pin_img_shape_position", 0);

        normalPinUri = PreferenceStore.getString(getApplicationContext(), "prf_selected_uri_normal_pin", "");

        pressedPinUri = PreferenceStore.getString(getApplicationContext(), "prf_selected_uri_pressed_pin", "");

        // The list starts empty and this runs once per onCreate, so it holds shapes 0 to 9 in
        // order, matching the stored shape positions.
        if (shapeBitmaps.isEmpty()) {
            for (int index = 0; index < 10; index++) {
                Bitmap bitmap = shapeProvider.getShape(index);
                shapeBitmaps.add(bitmap);
            }
        }

        if (shapeBitmaps != null) {
            normalAdapter = new NormalShapeAdapter(this, shapeBitmaps);
            pressedAdapter = new PressedShapeAdapter(this, shapeBitmaps);
        }

        // Saved photos are redrawn only when both flags are set; with just one photo chosen, both
        // pin images keep what the layout shows.
        if (PreferenceStore.getBoolean(getApplicationContext(), "NP", false) &&
                PreferenceStore.getBoolean(getApplicationContext(), "PP", false)) {
            restoreSavedPhotos();
        }

        // Horizontal and not reversed, so position 0 is the leftmost shape.
        final LinearLayoutManager normalLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,
                false);

        normalShapeList.setLayoutManager(normalLayoutManager);
        normalShapeList.setAdapter(normalAdapter);
        normalShapeList.setItemAnimator(new PinItemAnimator());

        final LinearLayoutManager pressedShapeLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,
                false);

        pressedShapeList.setLayoutManager(pressedShapeLayoutManager);
        pressedShapeList.setAdapter(pressedAdapter);
        pressedShapeList.setItemAnimator(new PinItemAnimator());
    }

    /**
     * Each stored path is decoded and masked with the stored shape for its pin. It runs only when
     * both flags are set, and applyPickedPhoto stores each path together with its flag, so both
     * strings hold a chosen path here.
     */
    private void restoreSavedPhotos() {
        if (normalPinUri != null) {
            Bitmap bitmap = PinPhotoComposer.maskWithShape(UriBitmapLoader.load(Uri.parse(normalPinUri)),
                    shapeProvider.getShape(normalShapePosition));

            normalPinImage.setImageBitmap(bitmap);
        }

        if (pressedPinUri != null) {
            Bitmap bitmap = PinPhotoComposer.maskWithShape(UriBitmapLoader.load(Uri.parse(pressedPinUri)),
                    shapeProvider.getShape(pressedShapePosition));

            pressedPinImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Opens the gallery for images with request code 1002, which onActivityResult matches; if
     * starting it throws, for example with no app to handle the pick, the trace is printed and the
     * tap does nothing.
     */
    private void pickFromGallery() {
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, 1002);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1002) {
            try {
                // A result without an intent or Uri throws here and is caught, so no crop starts.
                startCrop(data.getData());
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        // 203: result of the crop screen
        if (requestCode == 203) {
            // Parsed before checking the result code, since only the success branch uses it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                try {
                    applyPickedPhoto(result.getUri());

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else if (resultCode == 204) {
                Toast.makeText(this, "Something Went Wrong", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The resolved path and the "NP"/"PP" flag are stored only once the photo is decoded and
     * masked. If loading or masking throws (caught in onActivityResult), the earlier choice stays.
     */
    private void applyPickedPhoto(Uri resultUri) {
        if (pickingNormal) {
            // The crop output's path is resolved to a string that is parsed back into a Uri for
            // decoding and then stored, so later loads parse the same string.
            normalPath = ImagePathResolver.resolve(getApplicationContext(), resultUri.getPath());

            normalPhoto = UriBitmapLoader.load(Uri.parse(normalPath));

            // Uses the shape last stored for this pin.
            Bitmap normalShape = shapeProvider.getShape(normalShapePosition);
            normalPinBitmap = PinPhotoComposer.maskWithShape(normalPhoto, normalShape);
            normalPinImage.setImageBitmap(normalPinBitmap);
            PreferenceStore.putString(getApplicationContext(), "prf_selected_uri_normal_pin", normalPath);
            PreferenceStore.putBoolean(getApplicationContext(), "NP", true);
        } else {
            pressedPath = ImagePathResolver.resolve(getApplicationContext(), resultUri.getPath());

            pressedPhoto = UriBitmapLoader.load(Uri.parse(pressedPath));

            Bitmap pressedShape = shapeProvider.getShape(pressedShapePosition);
            pressedPinBitmap = PinPhotoComposer.maskWithShape(pressedPhoto, pressedShape);
            pressedPinImage.setImageBitmap(pressedPinBitmap);
            PreferenceStore.putString(getApplicationContext(), "prf_selected_uri_pressed_pin", pressedPath);
            PreferenceStore.putBoolean(getApplicationContext(), "PP", true);
        }
    }

    /**
     * Crops with a fixed 13:13, that is square, frame, guidelines on and single-touch; start(this)
     * returns the result to this activity's onActivityResult.
     */
    private void startCrop(Uri data) {
        CropImage.activity(data)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(false)
                .setAspectRatio(13, 13)
                .setFixAspectRatio(true)
                .start(this);
    }

    /**
     * All buttons and both pin images registered in bindViews come through this one switch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_NormalPin:
                // Set before launching the picker, because the result arrives later and
                // applyPickedPhoto reads the flag to choose the pin.
                pickingNormal = true;
                pickingPressed = false;
                pickFromGallery();
                break;

            case R.id.img_PressedPin:
                pickingPressed = true;
                pickingNormal = false;
                pickFromGallery();
                break;

            case R.id.btn_PhotoPinDone:
                // Refreshes the Uri fields from preferences; the decision below rests only on the
                // two flags.
                normalPinUri = PreferenceStore.getString(getApplicationContext(), "prf_selected_uri_normal_pin", "");
                pressedPinUri = PreferenceStore.getString(getApplicationContext(), "prf_selected_uri_pressed_pin", "");

                // Both photos are required: with "NP" true and "PP" false, for example, only the
                // toast shows and the screen stays open.
                if (PreferenceStore.getBoolean(getApplicationContext(), "NP", false) &&
                        PreferenceStore.getBoolean(getApplicationContext(), "PP", false)) {

                    startActivity(new Intent(getApplicationContext(), PhotoPasscodeActivity.class));
                    // Finishing here means back from the next screen does not return to this one.
                    finish();
                } else {
                    Toast.makeText(this, "Please select both photos", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.btn_back:
                finish();
                break;

            // Opening a shape panel hides the pin menu; the matching back button below restores
            // it, so only one of them is visible at a time.
            case R.id.btn_NormalPinShapeEdit:
                normalShapeLayout.setVisibility(View.VISIBLE);
                pinMenuLayout.setVisibility(View.GONE);
                break;

            case R.id.btn_PressedPinShapeEdit:
                pressedShapeLayout.setVisibility(View.VISIBLE);
                pinMenuLayout.setVisibility(View.GONE);
                break;

            case R.id.btn_back_NormalPin:
                normalShapeLayout.setVisibility(View.GONE);
                pinMenuLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.btn_back_PressedPin:
                pressedShapeLayout.setVisibility(View.GONE);
                pinMenuLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen without checking whether both photos were chosen.
        super.onBackPressed();
        finish();
    }

    /**
     * Lists the shared shape thumbnails for the normal pin; a tap applies that shape to the saved
     * normal photo and stores its position.
     */
    public class NormalShapeAdapter extends RecyclerView.Adapter {

        Context context;
        private ArrayList<Bitmap> shapeBitmaps;

        public NormalShapeAdapter(Context context, ArrayList<Bitmap> shapeBitmaps) {
            this.context = context;
            this.shapeBitmaps = shapeBitmaps;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder returns only NormalShapeHolder.
            bindThumbnail((NormalShapeHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public NormalShapeHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_normal_shape, parent, false);
            return new NormalShapeHolder(view);
        }

        /**
         * Binds the thumbnail and sets a new click listener on each bind, so the listener captures
         * this bind's position.
         */
        public void bindThumbnail(final NormalShapeHolder holder, final int position) {
            holder.thumbnail.setImageBitmap(shapeBitmaps.get(position));

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    normalPinUri = PreferenceStore.getString(getApplicationContext(), "prf_selected_uri_normal_pin", "");

                    // Without a photo the tap is refused and changes nothing.
                    if (PreferenceStore.getBoolean(getApplicationContext(), "NP", false)) {
                        // Kept in memory so a later photo pick in applyPickedPhoto masks with this
                        // shape.
                        normalShapePosition = position;

                        if (normalPinUri != null) {
                            // Decodes the stored photo again and masks it with the tapped shape;
                            // the photo path itself is not changed.
                            Bitmap bitmap = PinPhotoComposer.maskWithShape(UriBitmapLoader.load(Uri.parse(normalPinUri)),
                                    shapeBitmaps.get(position));

                            normalPinImage.setImageBitmap(bitmap);
                        }

                        // The list never changes after creation, so getAdapterPosition here equals
                        // the bound position held in memory above.
                        PreferenceStore.putInt(getApplicationContext(), "prf_sel_normal_pin_img_shape_position", holder.getAdapterPosition());
                    } else {
                        Toast.makeText(context, "Please first choose photo from the gallery", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }

        @Override
        public int getItemCount() {
            // Ten rows, one per shape built in setupPinPicker.
            return shapeBitmaps.size();
        }

        /**
         * Holds the thumbnail view from one row of raw_normal_shape.
         */
        public class NormalShapeHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnail;

            public NormalShapeHolder(View v) {
                super(v);
                thumbnail = v.findViewById(R.id.shapeNormal_thumbnail);
            }
        }
    }

    /**
     * Mirrors NormalShapeAdapter for the pressed pin, using its own row layout, "PP" flag and
     * preference keys.
     */
    public class PressedShapeAdapter extends RecyclerView.Adapter {

        Context context;
        private ArrayList<Bitmap> shapeBitmaps;

        public PressedShapeAdapter(Context context, ArrayList<Bitmap> shapeBitmaps) {
            this.context = context;
            this.shapeBitmaps = shapeBitmaps;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder returns only PressedShapeHolder.
            bindThumbnail((PressedShapeHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public PressedShapeHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.raw_pressed_shape, parent, false);
            return new PressedShapeHolder(view);
        }

        /**
         * As in the normal adapter, the listener is reset on each bind and keeps that bind's
         * position.
         */
        public void bindThumbnail(final PressedShapeHolder holder, final int position) {
            holder.thumbnail.setImageBitmap(shapeBitmaps.get(position));

            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pressedPinUri = PreferenceStore.getString(getApplicationContext(), "prf_selected_uri_pressed_pin", "");

                    // As with the normal pin, a tap without a pressed photo changes nothing.
                    if (PreferenceStore.getBoolean(getApplicationContext(), "PP", false)) {
                        // Picked up by applyPickedPhoto when a new pressed photo is cropped.
                        pressedShapePosition = position;

                        if (pressedPinUri != null) {
                            // Re-decodes the stored pressed photo and masks it with the tapped
                            // shape.
                            Bitmap bitmap = PinPhotoComposer.maskWithShape(UriBitmapLoader.load(Uri.parse(pressedPinUri)),
                                    shapeBitmaps.get(position));
                            pressedPinImage.setImageBitmap(bitmap);
                        }

                        // Equals the bound position, since the shared list is never changed after
                        // the adapters are built.
                        PreferenceStore.putInt(getApplicationContext(), "prf_sel_pressed_pin_img_shape_position", holder.getAdapterPosition());
                    } else {
                        Toast.makeText(context, "Please first choose photo from the gallery", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Ten rows, the same shapes as the normal list.
            return shapeBitmaps.size();
        }

        /**
         * Holds the thumbnail view from one row of raw_pressed_shape.
         */
        public class PressedShapeHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnail;

            public PressedShapeHolder(View v) {
                super(v);
                thumbnail = v.findViewById(R.id.shapePressed_thumbnail);
            }
        }
    }
}
