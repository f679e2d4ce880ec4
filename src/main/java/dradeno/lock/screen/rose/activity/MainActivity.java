/*
 * Sets up the launcher screen. Creating the two loaders in onCreate, with the activity as their
 * listener, leads to onAdsLoaded and onExitAdsLoaded, and each puts a fresh adapter on its list. A
 * tap on either list reports the click through the loader that owns that list, then opens the
 * app's store page. The two buttons open the photo-PIN setup and the trending dialog, and Back
 * shows the back dialog.
 */
package dradeno.lock.screen.rose.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import dradeno.lock.screen.rose.R;
import dradeno.lock.screen.rose.activity.photopasscode.PhotoPasscodeSetActivity;
import dradeno.lock.screen.rose.utils.AdItem;
import dradeno.lock.screen.rose.utils.AdLauncher;
import dradeno.lock.screen.rose.utils.AdListAdapter;
import dradeno.lock.screen.rose.utils.BackDialogAds;
import dradeno.lock.screen.rose.utils.ExitAdsLoader;
import dradeno.lock.screen.rose.utils.GridAdsLoader;
import dradeno.lock.screen.rose.utils.TrendingDialogAds;

/**
 * The launcher: shows the grid and exit ads, opens the photo-PIN screen and the trending ads,
 * and asks through the back dialog before closing.
 */
public class MainActivity extends AppCompatActivity
        implements GridAdsLoader.GridAdsListener, ExitAdsLoader.ExitAdsListener {

    /**
     * Kept so a row tap can report its click through the loader whose list the row came from.
     */
    GridAdsLoader gridAdsLoader;
    ExitAdsLoader exitAdsLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_photo_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, PhotoPasscodeSetActivity.class));
            }
        });
        findViewById(R.id.btn_trending).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TrendingDialogAds(MainActivity.this).showDialog();
            }
        });

        gridAdsLoader = new GridAdsLoader(this);
        exitAdsLoader = new ExitAdsLoader(this);
    }

    @Override
    public void onAdsLoaded(ArrayList<AdItem> adList) {
        showAds(R.id.list_grid_ads, adList);
    }

    @Override
    public void onExitAdsLoaded(ArrayList<AdItem> adList) {
        showAds(R.id.list_exit_ads, adList);
    }

    /** A tapped ad is reported through the loader that brought it, then its store page opens. */
    private void showAds(int listId, final ArrayList<AdItem> adList) {
        // A new adapter is set on every delivery, so ads that load again replace the list rather
        // than add to it.
        ListView list = findViewById(listId);
        list.setAdapter(new AdListAdapter(this, R.layout.ads_listitem_backdialog, adList));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position can index adList because the adapter was built on this same list.
                String packageName = adList.get(position).getPackageName();
                if (parent.getId() == R.id.list_grid_ads) {
                    gridAdsLoader.recordClick(packageName);
                } else {
                    exitAdsLoader.recordClick(packageName);
                }
                AdLauncher.openApp(MainActivity.this, packageName);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back alone never finishes the activity. Closing is left to the
        // dialog.
        new BackDialogAds(this).showDialog();
    }
}
