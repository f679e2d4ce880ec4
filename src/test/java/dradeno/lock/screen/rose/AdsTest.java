/*
 * Starts a separate ad service process before each test and stops it afterwards. Each test drives
 * the launcher, its grid and exit lists, and the back and trending dialogs. Results are read from
 * the lists, the started activities and the service log. Ad tests check the names shown, that a
 * tap opens the right store page, and that each click reaches the service exactly once. Other
 * tests check that reloads replace lists instead of growing them, that the download count is sent
 * once, and that offline nothing is posted while the dialogs still open.
 */
package dradeno.lock.screen.rose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.android.volley.toolbox.StringRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dradeno.lock.screen.rose.MitUtils.AdsGridServiceUtils.AppController;
import dradeno.lock.screen.rose.activity.MainActivity;
import dradeno.lock.screen.rose.utils.ExitAdsLoader;
import dradeno.lock.screen.rose.utils.GridAdsLoader;

/** The ad helpers as the launcher joins them, against the ad service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Prefix of the service log line for a click; the tapped package name is appended to it.
     */
    private static final String CLICK = "click dradeno.lock.screen.rose ";

    private Process standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = Host.startStandIn();
    }

    @After
    public void stopStandIn() throws Exception {
        // destroy followed by waitFor ensures the process has ended before the next test starts
        // its own.
        standIn.destroy();
        standIn.waitFor();
    }

    /** The open dialog's ad list, once its ads have come. */
    private static ListView dialogAds() throws Exception {
        // Only the most recent dialog is searched, so the dialog must already be open.
        final ListView ads = ShadowDialog.getLatestDialog().findViewById(R.id.list_adsview_backdialog);
        Host.waitFor(() -> ads.getAdapter() != null);
        return ads;
    }

    /**
     * Taps both ads before the app's requests go out: their store pages open and the stand-in
     * counts each click once.
     */
    private static void tapBothAds(Activity launcher, ListView ads, final String first, final String second) throws Exception {
        // Holds the queued request back until both taps have been checked.
        final CountDownLatch held = new CountDownLatch(1);
        AppController.getInstance().addToRequestQueue(new StringRequest(
                RuntimeEnvironment.getApplication().getString(R.string.ads_service_url) + "counts", response -> { }, error -> { }) {
            @Override
            public String getCacheKey() {
                try {
                    held.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared.
                    Thread.currentThread().interrupt();
                }
                return super.getCacheKey();
            }
        });
        shadowOf(ads).performItemClick(0);
        // The store page opens at once, before any click report can be sent.
        assertEquals("market://details?id=" + first, Host.nextStarted(launcher));
        shadowOf(ads).performItemClick(1);
        assertEquals("market://details?id=" + second, Host.nextStarted(launcher));
        held.countDown();
        // Waits until two clicks are logged. Asserting that the first appears exactly once then
        // also fixes the second at one, so a doubled or lost report fails.
        Host.waitFor(() -> Host.count(CLICK + first) + Host.count(CLICK + second) == 2);
        assertEquals(1, Host.count(CLICK + first));
    }

    /** The names the list shows once the action has brought it new ads. */
    private static List<String> namesAfter(final ListView list, Runnable action) throws Exception {
        // Keeps the current adapter, since each delivery sets a new one. A different adapter means
        // the action's ads have arrived.
        final ListAdapter shown = list.getAdapter();
        action.run();
        Host.waitFor(() -> list.getAdapter() != shown);
        return Host.names(list);
    }

    @Test
    public void launcherShowsGridAndExitAdsAndReportsTappedOnes() throws Exception {
        // The application must be AppController, since the adapters reach the request queue
        // through it.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        Activity launcher = Host.startLauncher();
        assertTrue(launcher instanceof MainActivity);
        final ListView grid = launcher.findViewById(R.id.list_grid_ads);
        final ListView exit = launcher.findViewById(R.id.list_exit_ads);
        Host.waitFor(() -> grid.getAdapter() != null && exit.getAdapter() != null);
        assertEquals(Arrays.asList("Rose Clock", "Petal Weather"), Host.names(grid));
        assertEquals(Arrays.asList("Leaf Music", "Bud Calculator"), Host.names(exit));

        // Rows 0 and 1 must be these packages, in the order the service lists them.
        tapBothAds(launcher, grid, "com.example.ads.roseclock", "com.example.ads.petalweather");
        tapBothAds(launcher, exit, "com.example.ads.leafmusic", "com.example.ads.budcalculator");
    }

    @Test
    public void loadersStartedAgainHandOnTheirAdsOnce() throws Exception {
        Activity launcher = Host.startLauncher();
        final ListView grid = launcher.findViewById(R.id.list_grid_ads);
        final ListView exit = launcher.findViewById(R.id.list_exit_ads);
        Host.waitFor(() -> grid.getAdapter() != null && exit.getAdapter() != null);
        final ListAdapter launcherGrid = grid.getAdapter();
        final ListAdapter launcherExit = exit.getAdapter();
        // Creating a loader already delivers its ads again, so the test waits for those new
        // adapters before calling start.
        GridAdsLoader gridAds = new GridAdsLoader(launcher);
        ExitAdsLoader exitAds = new ExitAdsLoader(launcher);
        Host.waitFor(() -> grid.getAdapter() != launcherGrid && exit.getAdapter() != launcherExit);

        // start must bring back the same two names, not four, so a second load replaces the list.
        assertEquals(Arrays.asList("Rose Clock", "Petal Weather"), namesAfter(grid, gridAds::start));
        assertEquals(Arrays.asList("Leaf Music", "Bud Calculator"), namesAfter(exit, exitAds::start));
    }

    @Test
    public void backDialogShowsItsAdsAndItsButtonsDoWhatTheySay() throws Exception {
        Activity launcher = Host.startLauncher();
        launcher.onBackPressed();
        ListView ads = dialogAds();
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(Arrays.asList("Bloom Notes", "Thorn Torch"), Host.names(ads));
        tapBothAds(launcher, ads, "com.example.ads.bloomnotes", "com.example.ads.thorntorch");
        Dialog dialog = ShadowDialog.getLatestDialog();

        // No closes the dialog and keeps the launcher open.
        dialog.findViewById(R.id.btn_no_backadsdialog).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(launcher.isFinishing());

        launcher.onBackPressed();
        // More opens the maker's search page and keeps the launcher open.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_more_backadsdialog).performClick();
        assertEquals("market://search?q=pub:Dradeno", Host.nextStarted(launcher));
        assertFalse(launcher.isFinishing());

        launcher.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        // Yes closes the dialog and finishes the launcher.
        dialog.findViewById(R.id.btn_yes_backadsdialog).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void trendingDialogShowsItsAdsAndClosesOnItsImage() throws Exception {
        Activity launcher = Host.startLauncher();
        launcher.findViewById(R.id.btn_trending).performClick();
        ListView ads = dialogAds();
        assertEquals(Arrays.asList("Garden Camera", "Pink Keyboard"), Host.names(ads));
        tapBothAds(launcher, ads, "com.example.ads.gardencamera", "com.example.ads.pinkkeyboard");

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.img_close_trending_dlg).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloadCountIsSentOncePerInstallAcrossAllFourHelpers() throws Exception {
        Activity launcher = Host.startLauncher();
        launcher.findViewById(R.id.btn_trending).performClick();
        launcher.onBackPressed();
        // The two loaders and the two dialogs each fetch ads, four getad.php requests in all, yet
        // the download line must appear only once.
        Host.waitFor(() -> Host.count("download dradeno.lock.screen.rose") == 1);
        // Settling after the first download line gives a second one time to arrive and fail the
        // check.
        Host.settle();
        assertEquals(1, Host.count("download dradeno.lock.screen.rose"));
        // split with limit -1 keeps trailing empty parts, so the number of pieces minus one counts
        // every getad.php, even one at the very end of the log.
        assertEquals(4, Host.standInLog().split("getad.php", -1).length - 1);
    }

    @Test
    public void offlineNothingIsRequestedAndTheDialogsStillOpen() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectivityReceiver.isConnected returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity launcher = Host.startLauncher();
        launcher.findViewById(R.id.btn_trending).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        launcher.onBackPressed();
        Dialog back = ShadowDialog.getLatestDialog();
        assertTrue(back.isShowing());
        Host.settle();

        // Offline, the back dialog hides its ad list instead of showing it empty.
        assertEquals(View.GONE, back.findViewById(R.id.list_adsview_backdialog).getVisibility());
        assertNull(((ListView) launcher.findViewById(R.id.list_grid_ads)).getAdapter());
        // No POST reached the service, so nothing at all was requested while offline.
        assertFalse(Host.standInLog().contains("POST"));
        back.findViewById(R.id.btn_no_backadsdialog).performClick();
        assertFalse(back.isShowing());
    }
}
