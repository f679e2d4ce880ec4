/*
 * Fills each ad row with the ad's name at once, and with its icon when the icon's image request
 * answers through the shared queue in AppController.
 */
package dradeno.lock.screen.rose.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.ArrayList;

import dradeno.lock.screen.rose.MitUtils.AdsGridServiceUtils.AppController;
import dradeno.lock.screen.rose.R;

/**
 * The rows of an ad list: each ad's name and its icon, loaded through the app's request queue.
 */
public class AdListAdapter extends ArrayAdapter<AdItem> {

    private Activity activity;
    private int layout;

    public AdListAdapter(Activity activity, int layout, ArrayList<AdItem> adItems) {
        super(activity, layout, adItems);
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so every row shown sends its own icon request.
        View row = activity.getLayoutInflater().inflate(layout, parent, false);
        AdItem adItem = getItem(position);

        ((TextView) row.findViewById(R.id.txt_ad_name)).setText(adItem.getAppName());

        final ImageView icon = row.findViewById(R.id.img_ad_icon);
        // Width and height 0 mean the image request decodes the icon without a size limit. With no
        // error listener, a failed load leaves the icon empty. The answer arrives later on the
        // main thread and sets the captured ImageView.
        AppController.getInstance().addToRequestQueue(new ImageRequest(adItem.getAppIcon(),
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        icon.setImageBitmap(bitmap);
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, null));
        return row;
    }
}
