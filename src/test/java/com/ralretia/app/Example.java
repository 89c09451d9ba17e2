/*
 * Runs the app's main path under Robolectric and prints what happens, taking its inputs from
 * system properties: state file, permission answer, token, starting baseline, per-sender secrets
 * and number of polls. It starts a ServerStub and the in-memory keystore provider. It then asks
 * for the notification permission and then for camera and microphone, with answer playing
 * Android's part, and round-trips the token through KeystoreHelper. Last, it starts
 * BackgroundSyncService with that token and advances the service's worker looper poll by poll,
 * printing each notification once.
 */
package com.ralretia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.HandlerThread;

import com.ralretia.stubs.KeystoreStub;
import com.ralretia.stubs.NativeSideShadow;
import com.ralretia.stubs.ServerStub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app in Robolectric as its users do, playing Android's part and the native
 * side's calls against the server stand-in. Settings are system properties (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Notifications already printed, so each call prints only the new ones.
     */
    private final Set<Notification> printed = new HashSet<>();
    /**
     * The request last answered; getLastRequestedPermission keeps returning it, so comparing by
     * identity tells whether a helper call requested anything new.
     */
    private PermissionsRequest lastRequest;

    @Test
    public void run() throws Exception {
        String state = System.getProperty("state", "stubs/server-state.json");
        // Port 0 picks a free port; try-with-resources shuts the server down even when a step
        // throws.
        try (ServerStub server = new ServerStub(Paths.get(state), 0)) {
            System.out.println("server stand-in at " + server.baseUrl() + " serving " + state);
            // Must come before the first KeystoreHelper call, so that a provider named
            // AndroidKeyStore is in place.
            KeystoreStub.install();
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            // Any value but "deny" grants.
            boolean grant = !"deny".equals(System.getProperty("answer", "grant"));

            PermissionHelper.requestNotifications(activity);
            // Each request is answered at once, because answer only sees the latest one.
            answer(activity, grant);
            PermissionHelper.requestCameraAndMicrophone(activity);
            answer(activity, grant);
            // Lists, in order, each result the native callback received.
            System.out.println("native side heard: " + NativeSideShadow.mediaPermissionResults);

            String token = System.getProperty("token", "token-me");
            byte[] blob = KeystoreHelper.encrypt(token.getBytes(StandardCharsets.UTF_8));
            // The service is given this decrypted copy, not the property value itself.
            String kept = new String(KeystoreHelper.decrypt(blob), StandardCharsets.UTF_8);
            System.out.println("token kept at rest in " + blob.length + " bytes, came back whole: "
                + kept.equals(token));

            // The default secrets hold the same key for user 2 that BackgroundSyncServiceTest
            // uses.
            BackgroundSyncService.start(activity, server.baseUrl(), kept,
                System.getProperty("lastUnread", "{}"),
                System.getProperty("secrets", "{\"2\":\"xRYo1N3Sd9qxDWVBPNCEGScIZtdwpKeeT28AmHPH8lQ=\"}"));
            ServiceController<BackgroundSyncService> service = Robolectric.buildService(
                BackgroundSyncService.class, shadowOf(activity.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
            // Same reflective access to the private worker thread as in BackgroundSyncServiceTest.
            HandlerThread thread = ReflectionHelpers.getField(service.get(), "thread");
            ShadowLooper worker = shadowOf(thread.getLooper());
            worker.idle();
            printNotifications(activity);
            int polls = Integer.parseInt(System.getProperty("polls", "3"));
            for (int i = 1; i <= polls; i++) {
                // The real sleep leaves time to edit the state file, which ServerStub rereads on
                // every request; idleFor then moves the worker's simulated clock by the same eight
                // seconds.
                Thread.sleep(8000);
                worker.idleFor(Duration.ofSeconds(8));
                // The numbering counts the run at startup as poll 1, so the loop prints 2 onward.
                System.out.println("poll " + (i + 1) + " done");
                printNotifications(activity);
            }
            // Robolectric only records the stop request, so the service is destroyed explicitly.
            BackgroundSyncService.stop(activity);
            service.destroy();
            System.out.println("background sync stopped");
        }
    }

    /** Android's part: shows the new permission request, if any, and delivers the user's answer. */
    private void answer(MainActivity activity, boolean grant) {
        PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        // Null means nothing was ever requested. The same object as last time means the helper
        // skipped the request, for example because the permission is already held.
        if (r == null || r == lastRequest) {
            System.out.println("nothing requested");
            return;
        }
        lastRequest = r;
        System.out.println("requested " + Arrays.toString(r.requestedPermissions) + " (code "
            + r.requestCode + "), user answers " + (grant ? "grant" : "deny"));
        int[] results = new int[r.requestedPermissions.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Grants are recorded on the application, so later permission checks see them.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(r.requestedPermissions);
        // Builds the result intent in the form Android delivers for a permission request.
        Intent data = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The "@android:requestPermissions:" target makes Activity route the result to
        // onRequestPermissionsResult, and so on to PermissionHelper, as on a device.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
            r.requestCode, Activity.RESULT_OK, data);
    }

    private void printNotifications(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // add returns false for a notification already in the set, which skips it.
            if (printed.add(n)) {
                System.out.println("notification " + n.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
    }
}
