/*
 * Tests PhotoPasscodeSetActivity through the whole chain the app uses. A pin tap starts a gallery
 * pick for result 1002, which is answered with a photo from CropImageTest. The screen then starts
 * the crop for result 203; a real CropImageActivity is built and cropped, and its result is handed
 * back to the screen. Checks read the default SharedPreferences and the pixels of the pin bitmaps,
 * and they assume the fresh application Robolectric gives each test, so preferences start empty.
 */
package dradeno.lock.screen.rose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import dradeno.lock.screen.rose.ImageCropper.CropImageActivity;
import dradeno.lock.screen.rose.activity.photopasscode.PhotoPasscodeActivity;
import dradeno.lock.screen.rose.activity.photopasscode.PhotoPasscodeSetActivity;

/** The photo-PIN setup screen, with gallery picks and the crop screen as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPasscodeSetActivityTest {

    /**
     * The same default preference store the screen writes to.
     */
    private final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static Activity openScreen() {
        return Robolectric.buildActivity(PhotoPasscodeSetActivity.class).setup().get();
    }

    /** Taps the pin, answers the gallery pick with the photo and crops it on the crop screen. */
    private static void pickAndCrop(Activity screen, int pinId, Uri photo) {
        screen.findViewById(pinId).performClick();
        answerPickAndCrop(screen, photo);
    }

    private static void answerPickAndCrop(Activity screen, Uri photo) {
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        // A different request code or action fails here, before any result is delivered.
        assertEquals(1002, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answers the pick with the photo as the intent data, as a gallery app would.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));

        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(203, crop.requestCode);
        Activity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // An unreadable source finishes the crop screen during setup with 204, so the crop button
        // is tapped only on a live screen; the result is passed back either way.
        if (!cropScreen.isFinishing()) {
            cropScreen.findViewById(R.id.btn_crop).performClick();
        }
        // receiveResult calls the screen's onActivityResult with the crop screen's own code and
        // intent, the step Robolectric does not do by itself.
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(),
                shadowOf(cropScreen).getResultIntent());
    }

    /** Whether the pin shows the photo (opaque, with no blue in it) at that fraction of its size. */
    private static boolean photoAt(Activity screen, int pinId, float x, float y) {
        // The pin must hold a BitmapDrawable; fractions map to pixels, so 0.1 of a 160-pixel pin
        // is pixel 16.
        Bitmap pin = ((BitmapDrawable) ((ImageView) screen.findViewById(pinId)).getDrawable()).getBitmap();
        int pixel = pin.getPixel((int) (pin.getWidth() * x), (int) (pin.getHeight() * y));
        // Generated photos never contain blue, so an opaque pixel with no blue shows the photo,
        // not a background or a cleared corner.
        return Color.alpha(pixel) == 255 && Color.blue(pixel) == 0;
    }

    /** Shape 0 is a circle, clear at the corner; shape 1 a square, filled there. */
    private static boolean squarePin(Activity screen, int pinId) {
        // The centre must always show the photo; the point at 10% is about 0.57 of the half-size
        // from the centre, outside a circle of radius 0.5, so only a square fills it.
        assertTrue(photoAt(screen, pinId, 0.5f, 0.5f));
        return photoAt(screen, pinId, 0.1f, 0.1f);
    }

    private static void tapShape(Activity screen, int rowId, int position) {
        // Lets pending layout run so the view holder at that position exists before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView row = screen.findViewById(rowId);
        row.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void opensFromTheLauncherFullScreenWithTwoRowsOfTenShapes() throws Exception {
        Activity launcher = Host.startLauncher();
        launcher.findViewById(R.id.btn_photo_pin).performClick();
        // The launcher's button only records the intent; the screen is built from it here.
        Activity screen = Robolectric.buildActivity(PhotoPasscodeSetActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();

        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(((ImageView) screen.findViewById(R.id.img_PinLock_Background)).getDrawable() instanceof BitmapDrawable);
        // Each shape row holds ten shapes.
        assertEquals(10, ((RecyclerView) screen.findViewById(R.id.shapeNormalPin_recyclerview)).getAdapter().getItemCount());
        assertEquals(10, ((RecyclerView) screen.findViewById(R.id.shapePressedPin_recyclerview)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_pin_menu).getVisibility());
        // The screen opens on the pin menu, with the shape editor hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_NormalPinShape).getVisibility());
    }

    @Test
    public void bothPinsTakeTheirCroppedPhotosAndDoneOpensThePasscodeScreen() throws Exception {
        Activity screen = openScreen();
        // The 240x160 photo is cropped to the largest square, 160x160, and saved; with no shape
        // chosen, the pin is a circle.
        pickAndCrop(screen, R.id.img_NormalPin, CropImageTest.photo("normal.png", 240, 160));
        assertFalse(squarePin(screen, R.id.img_NormalPin));
        assertTrue(preferences.getBoolean("NP", false));
        Bitmap kept = BitmapFactory.decodeFile(preferences.getString("prf_selected_uri_normal_pin", ""));
        assertEquals(160, kept.getWidth());
        assertEquals(160, kept.getHeight());

        // With one photo only, Done shows a toast and leaves the screen open.
        screen.findViewById(R.id.btn_PhotoPinDone).performClick();
        assertEquals("Please select both photos", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        pickAndCrop(screen, R.id.img_PressedPin, CropImageTest.photo("pressed.png", 100, 300));
        assertFalse(squarePin(screen, R.id.img_PressedPin));
        assertTrue(preferences.getBoolean("PP", false));

        // With both photos set, Done starts the passcode screen and finishes this one.
        screen.findViewById(R.id.btn_PhotoPinDone).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PhotoPasscodeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // A new passcode screen, built from that intent, also shows both photos as circles.
        Activity passcode = Robolectric.buildActivity(PhotoPasscodeActivity.class, next).setup().get();
        assertFalse(squarePin(passcode, R.id.img_NormalPin));
        assertFalse(squarePin(passcode, R.id.img_PressedPin));
    }

    @Test
    public void photoPickedForTheNormalPinStaysWithItWhenTheScreenIsRecreatedMeanwhile() throws Exception {
        // The controller is kept so the screen can be recreated between the pick request and its
        // answer.
        ActivityController<PhotoPasscodeSetActivity> controller = Robolectric.buildActivity(PhotoPasscodeSetActivity.class).setup();
        controller.get().findViewById(R.id.img_NormalPin).performClick();
        // The answer goes to the recreated instance, and the photo must still land on the normal
        // pin: NP set, PP not.
        answerPickAndCrop(controller.recreate().get(), CropImageTest.photo("normal.png", 240, 160));
        assertTrue(preferences.getBoolean("NP", false));
        assertFalse(preferences.getBoolean("PP", false));
    }

    @Test
    public void shapeTapRemasksThePinAndIsStoredButChangesNothingWithoutAPhoto() throws Exception {
        Activity screen = openScreen();
        // The edit button swaps the pin menu for the normal pin's shape row.
        screen.findViewById(R.id.btn_NormalPinShapeEdit).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_NormalPinShape).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_pin_menu).getVisibility());

        // Position 1 is the square, per squarePin.
        tapShape(screen, R.id.shapeNormalPin_recyclerview, 1);
        assertEquals("Please first choose photo from the gallery", ShadowToast.getTextOfLatestToast());
        // Without a photo, the tap only shows a toast and stores no shape.
        assertFalse(preferences.contains("prf_sel_normal_pin_img_shape_position"));

        pickAndCrop(screen, R.id.img_NormalPin, CropImageTest.photo("normal.png", 240, 160));
        assertFalse(squarePin(screen, R.id.img_NormalPin));

        // With a photo, the same tap masks the pin square and stores position 1.
        tapShape(screen, R.id.shapeNormalPin_recyclerview, 1);
        assertTrue(squarePin(screen, R.id.img_NormalPin));
        assertEquals(1, preferences.getInt("prf_sel_normal_pin_img_shape_position", 0));

        // The editor's back button returns to the pin menu.
        screen.findViewById(R.id.btn_back_NormalPin).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.layout_NormalPinShape).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_pin_menu).getVisibility());
    }

    @Test
    public void reopeningRestoresBothPinsWithTheirSavedShapesAndBackCloses() throws Exception {
        Activity screen = openScreen();
        pickAndCrop(screen, R.id.img_NormalPin, CropImageTest.photo("normal.png", 240, 160));
        pickAndCrop(screen, R.id.img_PressedPin, CropImageTest.photo("pressed.png", 160, 240));
        screen.findViewById(R.id.btn_PressedPinShapeEdit).performClick();
        tapShape(screen, R.id.shapePressedPin_recyclerview, 1);
        assertEquals(1, preferences.getInt("prf_sel_pressed_pin_img_shape_position", 0));

        // A second instance shares the stored preferences: the normal pin returns as a circle,
        // since no shape was saved for it, and the pressed pin as a square.
        Activity reopened = openScreen();
        assertFalse(squarePin(reopened, R.id.img_NormalPin));
        assertTrue(squarePin(reopened, R.id.img_PressedPin));

        // btn_back finishes the screen.
        reopened.findViewById(R.id.btn_back).performClick();
        assertTrue(reopened.isFinishing());
    }

    @Test
    public void failedCropShowsSomethingWentWrong() {
        Activity screen = openScreen();
        // The unreadable file makes the crop screen return 204, which this screen reports with a
        // toast, leaving NP unset.
        pickAndCrop(screen, R.id.img_NormalPin, Uri.fromFile(new File("/no/such/photo.png")));
        assertEquals("Something Went Wrong", ShadowToast.getTextOfLatestToast());
        assertFalse(preferences.getBoolean("NP", false));
    }
}
