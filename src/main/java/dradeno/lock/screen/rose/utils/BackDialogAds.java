/*
 * Shows a dialog on an activity that cannot be cancelled from outside and fills its list with
 * promoted apps fetched from the ad server. showDialog builds the dialog and, when connected,
 * calls loadAds. loadAds may post a one-time download count and then posts a getad.php request.
 * The reply passes through parseAds into adItems, and showAds then binds the list and its click
 * handler. A click posts the clicked package through recordClick and then opens that app. The
 * download count depends on a flag under "install_pref" in the package-named preferences, which
 * the other three ad classes here share, so only the first call by any of them sends it.
 */
package dradeno.lock.screen.rose.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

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
import dradeno.lock.screen.rose.R;

public class BackDialogAds {

    private Activity activity;
    /**
     * Holds the reply's "success" value; only 1 lets showAds fill the list, and a reply that
     * cannot be parsed leaves the previous value in place.
     */
    private int adStatus = 0;
    /**
     * showDialog replaces it with a new empty list on each call; parseAds appends to it and the
     * item click handler indexes it by row position.
     */
    private ArrayList<AdItem> adItems;
    /**
     * Points at the list of the most recently built dialog, so a reply that arrives late fills
     * that one.
     */
    private ListView adList;
    /**
     * Holds the last reply text from updatedownloadcount.php or updatecount.php.
     */
    private String downloadResponse = "";
    private String clickedPackage = "";
    /**
     * This is the key of the download-count flag, not a preferences file name; the file is named
     * after the app package.
     */
    private static String PREF_NAME = "install_pref";
    /**
     * Endpoint file names are appended to it directly, with no separator added.
     */
    private String baseUrl = "";
    private LoadMakSekure urlProvider;

    public BackDialogAds(Activity activity) {

        this.activity = activity;

        // LoadMakSekure supplies the ad service base address once, at construction.
        this.urlProvider = new LoadMakSekure(this.activity);
        this.baseUrl = urlProvider.DradenoAdsService();

    }

    /**
     * Builds, shows and sizes the dialog first and only then starts loading ads, so the list fills
     * in asynchronously while the dialog is already on screen.
     */
    public void showDialog() {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.layout_onbackdialog, null);

        Button noButton = dialogView.findViewById(R.id.btn_no_backadsdialog);
        Button yesButton = dialogView.findViewById(R.id.btn_yes_backadsdialog);
        Button moreButton = dialogView.findViewById(R.id.btn_more_backadsdialog);
        adList = dialogView.findViewById(R.id.list_adsview_backdialog);

        dialog.setContentView(dialogView);
        // With both turned off, neither the back key nor a tap outside closes the dialog; only the
        // three buttons do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Copies the current window attributes so that only width and height change, then
        // stretches the dialog to full screen width and lets its height follow the content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);

        // A fresh list per dialog, so ads read for an earlier showDialog call are not listed
        // again.
        adItems = new ArrayList<>();

        // With no connection no request is sent and showAds never runs, so the list keeps the
        // visibility the layout gives it.
        if (ConnectivityReceiver.isConnected()) {
            loadAds();
        }

        // "No" only closes the dialog and leaves the activity running.
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // "Yes" closes the dialog and then finishes the activity.
        yesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });

        // Closes the dialog before handing off to AdLauncher.openMoreApps.
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AdLauncher.openMoreApps(activity);
            }
        });

    }

    /**
     * When the download count is due, it is queued before the ad request.
     */
    private void loadAds() {
        if (!isFirstRun()) {
            updateDownloadCount();
        }

        fetchAds();
    }

    /**
     * Returns the flag as it was stored before this call and sets it to true if it was false, so
     * the very first call returns false and later ones return true. loadAds negates the result, so
     * the download count goes out only on that first call.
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

    /* Get ads from server */
    private void fetchAds() {

        try {

            String url = baseUrl + "getad.php";

            // POSTs a form-encoded body built from getParams; Volley delivers the reply on the
            // main thread, where parseAds can touch the views.
            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    parseAds(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or server error only a log line is written; showAds is not
                    // reached and the list is left as it is.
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
                    // adtype 2 is the only parameter that differs from the getad.php requests of
                    // the other three ad classes.
                    params.put("adtype", "2");

                    return params;
                }

            };

            // Queues the request on the queue obtained from AppController.
            AppController.getInstance().addToRequestQueue(sr);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Parse response from getad.php */
    private void parseAds(String response) {
        try {

            // A reply that is not a JSON object throws here, which leaves adStatus at its previous
            // value and goes on to showAds.
            JSONObject jsonRootObject = new JSONObject(response);

            //Check Success Flag
            adStatus = jsonRootObject.getInt("success");

            // Any other value adds nothing to adItems.
            if (adStatus == 1) {
                //Get Array Object
                JSONArray jsonArray = jsonRootObject.getJSONArray("data");

                //Iterate the jsonArray and collect the ads
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // getString throws when a key is missing, which ends the loop; entries already
                    // added stay and adStatus is already 1, so showAds lists them. For example,
                    // with three entries where the second lacks app_icon, the list shows one row.
                    String appname = jsonObject.getString("app_name");
                    String packagename = jsonObject.getString("package_name");
                    String iconurl = jsonObject.getString("app_icon");

                    AdItem adItem = new AdItem();
                    adItem.setAppName(appname);
                    adItem.setPackageName(packagename);
                    adItem.setAppIcon(iconurl);

                    // Appends to the list created by showDialog; nothing here clears it, so a
                    // second reply for the same dialog would add its rows after the first.
                    adItems.add(adItem);
                    //Update All ArrayList
                    AdItem.setAdList(adItems);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after both a good parse and a parse failure; showAds makes its own checks.
        showAds();
    }

    /**
     * Binds adItems to the list only when the reply had success 1 and at least one entry was read;
     * success 1 with an empty data array leaves the list untouched.
     */
    private void showAds() {

        boolean success = false;

        if (adStatus == 1) {
            if (adItems.size() > 0) {
                success = true;
            }
        }

        //Send only if success
        if (success && adList != null) {
            // This is the only place that makes the list visible.
            adList.setVisibility(View.VISIBLE);

            //Load List
            AdListAdapter adapter = new AdListAdapter(activity, R.layout.ads_listitem_backdialog, adItems);
            // The adapter gets the same list instance, so each adapter row matches the adItems
            // index of the same number.
            adList.setAdapter(adapter);

            adList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    // position is the adapter row and indexes adItems directly, because the
                    // adapter was built on that list.
                    String clickedPack = adItems.get(position).getPackageName();

                    // The click is counted before the app opens; the count request is only queued,
                    // so opening the app does not wait for it.
                    recordClick(clickedPack);
                    //Launch App
                    AdLauncher.openApp(activity, clickedPack);
                }
            });
        }
    }

    /* Update download count in server for this package */
    private void updateDownloadCount() {
        // Sends only this app's package name, with no ad or click data.
        try {

            String url = baseUrl + "updatedownloadcount.php";

            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // The reply is stored but not parsed.
                    downloadResponse = response;
                }
            }, new Response.ErrorListener() {
                // Failures are dropped without any log line.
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

                    params.put("packagename", activity.getPackageName());

                    return params;
                }

            };

            AppController.getInstance().addToRequestQueue(sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Update count when ad clicked for this package and cliked package */
    public void recordClick(String packageName) {

        // The field keeps the last clicked package, but the request body below uses the parameter
        // that the anonymous class captured.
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

                    params.put("frompackagename", activity.getPackageName());
                    // packageName is fixed when the request is built, so a later click cannot
                    // change what this request sends.
                    params.put("clickedpackagename", packageName);

                    return params;
                }

            };

            AppController.getInstance().addToRequestQueue(sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
