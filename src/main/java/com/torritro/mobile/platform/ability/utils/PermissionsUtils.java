/*
 * A process-wide singleton that checks runtime permissions and tells an IPermissionsResult whether
 * all of them are granted. If any permission is missing, it stores the callback and requests the
 * whole set. The activity then passes the system's result to onRequestPermissionsResult, which
 * reports to the stored callback. Only one pending callback is kept, so a second check before the
 * first result replaces it.
 */
package com.torritro.mobile.platform.ability.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionsUtils {
    private static final PermissionsUtils instance = new PermissionsUtils();

    private IPermissionsResult permissionsResult;

    public static PermissionsUtils getInstance() {
        return instance;
    }

    public void chekPermissions(Activity context, String[] permissions, IPermissionsResult permissionsResult) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                this.permissionsResult = permissionsResult;
                // Requests the full array, not just the missing permissions, and always uses
                // request code 1.
                context.requestPermissions(permissions, 1);
                return;
            }
        }
        permissionsResult.passPermissons();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, such as an interrupted request, counts as refused. Example: {DENIED,
        // GRANTED} also gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            permissionsResult.passPermissons();
        } else {
            permissionsResult.forbitPermissons();
        }
    }

    public interface IPermissionsResult {
        void passPermissons();

        void forbitPermissons();
    }
}
