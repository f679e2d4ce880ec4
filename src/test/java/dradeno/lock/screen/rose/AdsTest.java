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
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import dradeno.lock.screen.rose.MitUtils.AdsGridServiceUtils.AppController;
import dradeno.lock.screen.rose.activity.MainActivity;

/** The ad helpers as the launcher joins them, against the ad service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static final String CLICK = "click dradeno.lock.screen.rose ";

    private Process standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = Host.startStandIn();
    }

    @After
    public void stopStandIn() throws Exception {
        standIn.destroy();
        standIn.waitFor();
    }

    /** The open dialog's ad list, once its ads have come. */
    private static ListView dialogAds() throws Exception {
        final ListView ads = ShadowDialog.getLatestDialog().findViewById(R.id.list_adsview_backdialog);
        Host.waitFor(() -> ads.getAdapter() != null);
        return ads;
    }

    /** Taps the ad: its store page opens and the stand-in counts the click. */
    private static void tapAd(Activity launcher, ListView ads, int position, final String packageName) throws Exception {
        shadowOf(ads).performItemClick(position);
        assertEquals("market://details?id=" + packageName, Host.nextStarted(launcher));
        Host.waitFor(() -> Host.count(CLICK + packageName) == 1);
    }

    @Test
    public void launcherShowsGridAndExitAdsAndReportsTappedOnes() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppController);
        Activity launcher = Host.startLauncher();
        assertTrue(launcher instanceof MainActivity);
        final ListView grid = launcher.findViewById(R.id.list_grid_ads);
        final ListView exit = launcher.findViewById(R.id.list_exit_ads);
        Host.waitFor(() -> grid.getAdapter() != null && exit.getAdapter() != null);
        assertEquals(Arrays.asList("Rose Clock", "Petal Weather"), Host.names(grid));
        assertEquals(Arrays.asList("Leaf Music", "Bud Calculator"), Host.names(exit));

        tapAd(launcher, grid, 1, "com.example.ads.petalweather");
        tapAd(launcher, exit, 0, "com.example.ads.leafmusic");
    }

    @Test
    public void backDialogShowsItsAdsAndItsButtonsDoWhatTheySay() throws Exception {
        Activity launcher = Host.startLauncher();
        launcher.onBackPressed();
        ListView ads = dialogAds();
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(Arrays.asList("Bloom Notes", "Thorn Torch"), Host.names(ads));
        tapAd(launcher, ads, 0, "com.example.ads.bloomnotes");
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.btn_no_backadsdialog).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(launcher.isFinishing());

        launcher.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_more_backadsdialog).performClick();
        assertEquals("market://search?q=pub:Dradeno", Host.nextStarted(launcher));
        assertFalse(launcher.isFinishing());

        launcher.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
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
        tapAd(launcher, ads, 1, "com.example.ads.pinkkeyboard");

        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.img_close_trending_dlg).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloadCountIsSentOncePerInstallAcrossAllFourHelpers() throws Exception {
        Activity launcher = Host.startLauncher();
        launcher.findViewById(R.id.btn_trending).performClick();
        launcher.onBackPressed();
        Host.waitFor(() -> Host.count("download dradeno.lock.screen.rose") == 1);
        Host.settle();
        assertEquals(1, Host.count("download dradeno.lock.screen.rose"));
        assertEquals(4, Host.standInLog().split("getad.php", -1).length - 1);
    }

    @Test
    public void offlineNothingIsRequestedAndTheDialogsStillOpen() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity launcher = Host.startLauncher();
        launcher.findViewById(R.id.btn_trending).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        launcher.onBackPressed();
        Dialog back = ShadowDialog.getLatestDialog();
        assertTrue(back.isShowing());
        Host.settle();

        assertEquals(View.GONE, back.findViewById(R.id.list_adsview_backdialog).getVisibility());
        assertNull(((ListView) launcher.findViewById(R.id.list_grid_ads)).getAdapter());
        assertFalse(Host.standInLog().contains("POST"));
        back.findViewById(R.id.btn_no_backadsdialog).performClick();
        assertFalse(back.isShowing());
    }
}
