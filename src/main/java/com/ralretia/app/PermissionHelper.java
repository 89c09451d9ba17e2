package com.ralretia.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    private static final int MEDIA_REQUEST_CODE = 1001;

    private static native void nativeOnMediaPermissionResult(boolean granted);

    public static void requestCameraAndMicrophone(Activity act) {
        String[] perms = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
        List<String> needed = new ArrayList<>();
        for (String p : perms) {
            if (act.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                needed.add(p);
            }
        }
        // When both are already held, the native callback fires at once, so callers always get a
        // result.
        if (needed.isEmpty()) {
            nativeOnMediaPermissionResult(true);
            return;
        }
        act.requestPermissions(needed.toArray(new String[0]), MEDIA_REQUEST_CODE);
    }

    public static void handlePermissionResult(int requestCode, int[] grantResults) {
        // Only the media request is reported; the notification request's result is ignored.
        if (requestCode != MEDIA_REQUEST_CODE) return;
        // An empty result, as from an interrupted request, counts as denied. Otherwise every
        // permission must be granted.
        boolean granted = grantResults.length > 0;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) { granted = false; break; }
        }
        nativeOnMediaPermissionResult(granted);
    }

    public static void requestNotifications(Activity act) {
        // Notification permission is requested at runtime only on API 33 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1002);
            }
        }
    }
}
