/*
 * Loads promoted apps for a grid screen and passes them to a GridAdsListener, which does the
 * drawing. Construction picks the activity as listener when it implements the interface and, when
 * connected, runs start. start may post a one-time download count and then requests getad.php. The
 * reply goes through parseAds into adItems and then through notifyListener. The caller reports
 * taps through recordClick. The once-only download count depends on a flag under "install_pref" in
 * the package-named preferences, which the other three ad classes here share.
 */
package dradeno.lock.screen.rose.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dradeno.lock.screen.rose.MitUtils.AdsGridServiceUtils.AppController;
import dradeno.lock.screen.rose.MitUtils.LoadMakSekure;

public class GridAdsLoader {

    /**
     * notifyListener calls this without a null check, so it must be set before a successful reply
     * arrives, either by the activity implementing GridAdsListener or by an early setListener
     * call.
     */
    public GridAdsListener listener;
    Activity activity;
    /**
     * Holds the "success" value of the latest parsed reply; a reply that fails to parse leaves the
     * earlier value.
     */
    private int adStatus = 0;
    /**
     * Each reply with success 1 swaps in a new list, which is the instance handed to onAdsLoaded.
     */
    private ArrayList<AdItem> adItems;
    /**
     * Holds the last reply text from either counting request.
     */
    private String downloadResponse = "";
    private String clickedPackage = "";
    private static String PREF_NAME = "install_pref";
    /**
     * Endpoint names are concatenated onto it as they are, with no separator added.
     */
    private String baseUrl = "";
    private LoadMakSekure urlProvider;

    public GridAdsLoader(Activity activity) {

        this.activity = activity;

        this.urlProvider = new LoadMakSekure(this.activity);
        this.baseUrl = urlProvider.DradenoAdsService();

        adItems = new ArrayList<>();

        setListener(listener);

        // Runs before start, so an activity implementing the interface is already the listener by
        // the time a reply can come back.
        if (activity instanceof GridAdsListener) {
            listener = (GridAdsListener) activity;
        }

        // Loading begins at construction; when offline, nothing is sent until start is called
        // again.
        if (ConnectivityReceiver.isConnected()) {
            start();
        }
    }

    public void setListener(GridAdsListener listener) {
        this.listener = listener;
    }

    /**
     * Safe to call again; every call checks the download flag and sends a fresh getad.php request.
     */
    public void start() {
        if (!isFirstRun()) {
            updateDownloadCount();
        }

        fetchAds();
    }

    /**
     * Reports the flag as it was before this call and sets it to true if it was false: the first
     * call by any ad class returns false and every later call returns true, so start sends the
     * download count a single time.
     */
    private boolean isFirstRun() {

        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(),
                Context.MODE_PRIVATE);

        boolean isFirstRun = preferences.getBoolean(PREF_NAME, false);

        if (!isFirstRun) {
            preferences.edit().putBoolean(PREF_NAME, true).apply();
        }

        return isFirstRun;
    }

    /**
     * A callback needs success 1 and a non-empty list; with success 1 and an empty data array the
     * listener hears nothing.
     */
    private void notifyListener() {
        boolean success = false;

        if (adStatus == 1) {
            if (adItems.size() > 0) {
                success = true;
            }
        }

        //Send only if success
        if (success && adItems != null) {
            listener.onAdsLoaded(adItems);
        }
    }

    /* Get ads from server */
    private void fetchAds() {

        try {

            String url = baseUrl + "getad.php";

            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // Volley hands the reply over on the main thread, so onAdsLoaded runs there as
                    // well.
                    parseAds(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request is logged only and produces no callback.
                    Log.e("Error Grid Ads", "==>" + error.getMessage());
                }
            }) {

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();

                    params.put("packagename", activity.getPackageName());
                    // adtype 1 is the only parameter that differs from the getad.php requests of
                    // the other ad classes.
                    params.put("adtype", "1");

                    return params;
                }

            };

            AppController.getInstance().addToRequestQueue(sr);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Parse response from getad.php */
    private void parseAds(String response) {
        try {

            // Text that is not a JSON object throws here, and notifyListener still runs with the
            // earlier adStatus.
            JSONObject jsonRootObject = new JSONObject(response);

            //Check Success Flag
            adStatus = jsonRootObject.getInt("success");

            // Any other value leaves adItems as it was, and notifyListener then skips the
            // callback.
            if (adStatus == 1) {
                // A fresh list for every answer, so starting again does not repeat the ads
                // delivered before.
                adItems = new ArrayList<>();

                //Get Array Object
                JSONArray jsonArray = jsonRootObject.getJSONArray("data");

                //Iterate the jsonArray and collect the ads
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // A missing key throws and stops the loop, but entries already read are still
                    // delivered because adStatus is 1. If the third of three entries lacks
                    // app_name, the listener gets two items.
                    String appname = jsonObject.getString("app_name");
                    String packagename = jsonObject.getString("package_name");
                    String iconurl = jsonObject.getString("app_icon");

                    AdItem adItem = new AdItem();
                    adItem.setAppName(appname);
                    adItem.setPackageName(packagename);
                    adItem.setAppIcon(iconurl);

                    adItems.add(adItem);
                    //Update All ArrayList
                    AdItem.setAdList(adItems);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached after both a good parse and a JSON failure.
        notifyListener();
    }

    /* Update download count in server for this package */
    private void updateDownloadCount() {
        try {

            String url = baseUrl + "updatedownloadcount.php";

            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    downloadResponse = response;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();

                    // Only this app's package name is sent.
                    params.put("packagename", activity.getPackageName());

                    return params;
                }

            };

            // Queued independently of the getad.php request; neither waits for the other.
            AppController.getInstance().addToRequestQueue(sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Update count when ad clicked for this package and cliked package */
    public void recordClick(String packageName) {

        // The request parameters below take the argument itself, not this field, so a later click
        // cannot change them before the request is sent.
        clickedPackage = packageName;

        try {

            String url = baseUrl + "updatecount.php";

            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    downloadResponse = response;
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }

                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();

                    // Reports the app showing the grid and the package of the tapped ad.
                    params.put("frompackagename", activity.getPackageName());
                    params.put("clickedpackagename", packageName);

                    return params;
                }

            };

            AppController.getInstance().addToRequestQueue(sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The constructor adopts the activity as this listener when it implements it; onAdsLoaded
     * always receives a non-empty list.
     */
    public interface GridAdsListener {
        // Receives the loaded ArrayList<AdItem>
        void onAdsLoaded(ArrayList<AdItem> adList);
    }

}
