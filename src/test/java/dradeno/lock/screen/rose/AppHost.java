/*
 * Runs as a single JUnit test that main starts under the Robolectric runner, turning that test
 * into an interactive session. run brings up the launcher through Host, waits until both ad lists
 * have adapters, and then reads commands from standard input. Each command acts on the launcher or
 * on the latest dialog, after which the main looper is settled and show reprints the state. show
 * also drains the started-activity queue and, for the photo-PIN screen, builds that screen itself
 * so it can be pictured. picture renders any laid-out view into a PNG file.
 */
package dradeno.lock.screen.rose;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dradeno.lock.screen.rose.activity.photopasscode.PhotoPasscodeSetActivity;

/**
 * Starts the app in its host here (start.sh runs it beside the ad service stand-in): Robolectric
 * brings up the launcher that the manifest names and prints what it shows. Each line on standard
 * input acts as a user would: "grid N" or "exit N" taps ad N of a launcher list; "photo",
 * "trending" and "back" press those; "ad N", "no", "yes", "more" and "close" act on the open
 * dialog; "shot" saves pictures of the launcher and the open dialog under target/.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        // The process exit status is 0 only when the run passed, so a shell caller can tell that a
        // command threw or that startup failed.
        System.exit(JUnitCore.runClasses(AppHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Activity launcher = Host.startLauncher();
        ListView grid = launcher.findViewById(R.id.list_grid_ads);
        ListView exit = launcher.findViewById(R.id.list_exit_ads);
        // Stops as soon as both lists have an adapter, or after five settle rounds of about half a
        // second each, so a slow answer delays startup without blocking it.
        for (int i = 0; i < 5 && (grid.getAdapter() == null || exit.getAdapter() == null); i++) {
            Host.settle();
        }
        // One more settle lets work that followed the adapters arrive before the first printout.
        Host.settle();
        show(launcher);

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            // Dialog commands use the dialog that ShadowDialog recorded last, fetched again before
            // every command, so they follow whichever dialog the previous command opened.
            Dialog dialog = ShadowDialog.getLatestDialog();
            // With no argument the number is 0, so "grid" alone taps position 0; an argument that
            // is not a number makes parseInt throw, which ends the run.
            int number = words.length > 1 ? Integer.parseInt(words[1]) : 0;
            switch (words[0]) {
                // The shadow's performItemClick calls the list's item click listener for that
                // position, as a tap on that row would.
                case "grid": shadowOf(grid).performItemClick(number); break;
                case "exit": shadowOf(exit).performItemClick(number); break;
                case "photo": launcher.findViewById(R.id.btn_photo_pin).performClick(); break;
                case "trending": launcher.findViewById(R.id.btn_trending).performClick(); break;
                case "back": launcher.onBackPressed(); break;
                case "ad": shadowOf((ListView) dialog.findViewById(R.id.list_adsview_backdialog)).performItemClick(number); break;
                case "no": dialog.findViewById(R.id.btn_no_backadsdialog).performClick(); break;
                case "yes": dialog.findViewById(R.id.btn_yes_backadsdialog).performClick(); break;
                case "more": dialog.findViewById(R.id.btn_more_backadsdialog).performClick(); break;
                case "close": dialog.findViewById(R.id.img_close_trending_dlg).performClick(); break;
                // The launcher is always pictured; the dialog only while it is showing, since a
                // dismissed dialog's window is not drawn.
                case "shot":
                    picture(launcher.getWindow().getDecorView(), "target/launcher.png");
                    if (dialog != null && dialog.isShowing()) {
                        picture(dialog.getWindow().getDecorView(), "target/dialog.png");
                    }
                    break;
                default: System.out.println("unknown command: " + line);
            }
            // Every line, unknown ones included, is followed by a settle and a fresh printout, so
            // each answer to a command shows up in the next printout.
            Host.settle();
            show(launcher);
        }
    }

    private static void show(Activity launcher) throws Exception {
        System.out.println("launcher" + (launcher.isFinishing() ? " (closed)" : "")
                + ": grid ads " + Host.names(launcher.findViewById(R.id.list_grid_ads))
                + ", exit ads " + Host.names(launcher.findViewById(R.id.list_exit_ads)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // The two dialogs are told apart by the yes button: only the back-ads layout has
            // btn_yes_backadsdialog, and any dialog without it is reported as trending.
            System.out.println("dialog: " + (dialog.findViewById(R.id.btn_yes_backadsdialog) != null ? "back" : "trending")
                    + ", ads " + Host.names(dialog.findViewById(R.id.list_adsview_backdialog)));
        }
        // getNextStartedActivity removes each intent from the shadow's queue, so each start is
        // printed once; a data Uri is printed when the intent has one, otherwise the target class.
        for (Intent started; (started = shadowOf(launcher).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + (started.getData() != null ? started.getDataString()
                    : started.getComponent().getClassName()));
            // Robolectric only records started intents, so the photo-PIN screen is built here from
            // that intent, through setup, to have a laid-out window to picture.
            if (started.getComponent() != null && started.getComponent().getClassName().equals(PhotoPasscodeSetActivity.class.getName())) {
                Activity screen = Robolectric.buildActivity(PhotoPasscodeSetActivity.class, started).setup().get();
                picture(screen.getWindow().getDecorView(), "target/photo-pin.png");
            }
        }
    }

    private static void picture(View view, String path) throws Exception {
        // The bitmap takes the view's laid-out size; a view that was never laid out has zero size,
        // and createBitmap rejects that.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + path);
    }
}
