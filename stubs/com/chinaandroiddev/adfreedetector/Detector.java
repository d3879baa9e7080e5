// Stand-in for the AdFree detector library (com.chinaandroiddev.adfreedetector.Detector): tells
// whether the "AdFree" hosts-file ad blocker is installed, by asking the PackageManager.
package com.chinaandroiddev.adfreedetector;

import android.content.Context;
import android.content.pm.PackageManager;

public class Detector {

    public static final String ADFREE_PACKAGE = "com.bigtincan.android.adfree";

    public static boolean isAdFreeInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ADFREE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
