/*
 * Builds market: URIs and starts them with ACTION_VIEW, so the device's store app handles them.
 */
package dradeno.lock.screen.rose.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import dradeno.lock.screen.rose.R;

/**
 * Opens store pages: one app's, or the list of the maker's apps.
 */
public class AdLauncher {

    public static void openApp(Activity activity, String packageName) {
        open(activity, "market://details?id=" + packageName);
    }

    public static void openMoreApps(Activity activity) {
        // The maker's name comes from the string resources and becomes a pub: search query.
        open(activity, "market://search?q=pub:" + activity.getString(R.string.maker_name));
    }

    private static void open(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
