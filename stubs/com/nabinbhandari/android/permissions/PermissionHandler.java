// Stand-in for nabinbhandari Android-Permissions (com.nabinbhandari.android:permissions): what to do
// once runtime permissions are granted or denied.
package com.nabinbhandari.android.permissions;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public abstract class PermissionHandler {
    /** Every requested permission is granted. */
    public abstract void onGranted();

    /** Some requested permissions were denied; {@code deniedPermissions} names them. */
    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        Log.w("Permissions", "denied: " + deniedPermissions);
    }
}
