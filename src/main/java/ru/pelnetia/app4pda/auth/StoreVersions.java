/*
 * Reads the installed version codes of two system packages once, at construction, and returns them
 * either as they are or raised to fixed minimums when the caller passes http as true. If a package
 * is not installed, its code stays 0 and its name stays empty.
 */
package ru.pelnetia.app4pda.auth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class StoreVersions {
    private int gmsVersionCode = 0;
    private int vendingVersionCode = 0;
    private String vendingVersionName = "";

    public StoreVersions(Context context) {
        try {
            gmsVersionCode = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.android.vending", 0);
            vendingVersionCode = info.versionCode;
            vendingVersionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * With http true, any installed code below the floor, including 0 for a missing package, is
     * replaced by the floor; with http false the real value is returned.
     */
    public int getGmsVersion(boolean http) {
        return (http && gmsVersionCode < 10548448) ? 10548448 : gmsVersionCode;
    }

    public int getVendingVersion(boolean http) {
        return (http && vendingVersionCode < 80798000) ? 80798000 : vendingVersionCode;
    }

    /**
     * The choice is made from the version code, not the name. For example, code 80000000 with http
     * true gives "7.9.80" whatever name is installed.
     */
    public String getVendingVersionName(boolean http) {
        return (http && vendingVersionCode < 80798000) ? "7.9.80" : vendingVersionName;
    }
}
