/*
 * Plain holder for one ad's fields, filled from the service's app_name, package_name and app_icon.
 */
package dradeno.lock.screen.rose.utils;

import java.util.ArrayList;

/**
 * One ad from getad.php: the app's name, its package and its icon URL.
 */
public class AdItem {

    /**
     * Shared static list. setAdList replaces it as a whole with the caller's own list object.
     */
    private static ArrayList<AdItem> adList = new ArrayList<>();

    private String appName;
    private String packageName;
    private String appIcon;

    public static void setAdList(ArrayList<AdItem> adList) {
        AdItem.adList = adList;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(String appIcon) {
        this.appIcon = appIcon;
    }
}
