/*
 * Derives an account id from the string resource id of the application label, and turns an id back
 * into a name.
 */
package com.mivorio.dev804224.app974047;

import android.content.Context;

/**
 * The app's own identity: its account is the application label.
 */
final class AppUtils {
    private AppUtils() {
    }

    static int getAccountId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAccountName(Context context, int accountId) {
        // A label given as literal text has resource id 0, so the package manager's label is read
        // instead.
        if (accountId > 0) {
            return context.getString(accountId);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
