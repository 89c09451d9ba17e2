package com.ralretia.app;

import android.app.Activity;

/**
 * Launcher activity. Hands Android's answer to a permission request on to PermissionHelper.
 */
public class MainActivity extends Activity {
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.handlePermissionResult(requestCode, grantResults);
    }
}
