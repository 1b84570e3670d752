/*
 * Resolves a display name: getNameResId gives the string resource of the application's label, and
 * getName turns such an id into text.
 */
package com.alvera;

import android.content.Context;

/** The app's name, said in the share text when no track is known. */
public final class StationNames {

    private StationNames() {
    }

    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name for the id from getNameResId; an id of 0 or less gives the application's label. */
    public static String getName(Context context, int resId) {
        // An app label given as literal text rather than a resource leaves labelRes at 0, so the
        // package manager supplies the label.
        return resId > 0 ? context.getString(resId)
                : String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
