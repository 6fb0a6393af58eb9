/*
 * Reports whether the running Android release is Honeycomb or newer.
 */
package ru.pelnetia.app4pda.icon;

import android.os.Build;

public class CompatUtils {
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
