/*
 * Reads the ad service's base URL from the string resources, so the app and its tests share one
 * setting.
 */
package dradeno.lock.screen.rose.MitUtils;

import android.content.Context;

import dradeno.lock.screen.rose.R;

/**
 * Gives the ad service's base URL from the app's settings. It ends with "/", so script names are
 * appended straight to it.
 */
public class LoadMakSekure {

    private Context context;

    public LoadMakSekure(Context context) {
        this.context = context;
    }

    public String DradenoAdsService() {
        return context.getString(R.string.ads_service_url);
    }
}
