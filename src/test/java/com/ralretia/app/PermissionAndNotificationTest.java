/*
 * Exercises PermissionHelper through a Robolectric MainActivity. Camera and microphone permissions
 * that are already held answer the native callback at once. Missing ones are requested under code
 * 1001 and answered when the result comes back. The notification permission is requested under
 * code 1002, and only when it is missing. NativeSideShadow records each result the native callback
 * gets, and a last test checks that NotificationHelper posts each message separately.
 */
package com.ralretia.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.ralretia.stubs.NativeSideShadow;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class PermissionAndNotificationTest {
    /**
     * JUnit builds a new test object for each test, so each test has its own activity.
     */
    private final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

    @Before
    public void clearNativeSide() {
        // The list is static and would otherwise still hold results from earlier tests.
        NativeSideShadow.mediaPermissionResults.clear();
    }

    private void answer(int requestCode, int... grantResults) {
        // Only the request code and grant results reach PermissionHelper, so the permission names
        // are left null.
        activity.onRequestPermissionsResult(requestCode, new String[grantResults.length], grantResults);
    }

    @Test
    public void heldMediaPermissionsAnswerAtOnce() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO);
        PermissionHelper.requestCameraAndMicrophone(activity);
        // With both permissions held, the answer is true and no request is made.
        assertEquals(List.of(true), NativeSideShadow.mediaPermissionResults);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingMediaPermissionsAreRequestedAndAnswered() {
        // Only RECORD_AUDIO is missing, so only it is requested.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        PermissionHelper.requestCameraAndMicrophone(activity);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[]{RECORD_AUDIO}, request.requestedPermissions);
        // Nothing reaches the native side until the answer comes.
        assertEquals(List.of(), NativeSideShadow.mediaPermissionResults);

        // All granted gives true. One denial gives false. An empty result, as Android delivers for
        // a cancelled request, gives false. A result under the notification code 1002 reports
        // nothing to the native side.
        answer(1001, PERMISSION_GRANTED, PERMISSION_GRANTED);
        answer(1001, PERMISSION_GRANTED, PERMISSION_DENIED);
        answer(1001);
        answer(1002, PERMISSION_GRANTED);
        assertEquals(List.of(true, false, false), NativeSideShadow.mediaPermissionResults);
    }

    @Test
    public void notificationPermissionIsAskedOnlyWhenMissing() {
        PermissionHelper.requestNotifications(activity);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1002, request.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, request.requestedPermissions);

        // A second activity whose application already holds the permission asks for nothing.
        MainActivity other = Robolectric.setupActivity(MainActivity.class);
        shadowOf(other.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        PermissionHelper.requestNotifications(other);
        assertNull(shadowOf(other).getLastRequestedPermission());
    }

    @Test
    public void messageNotificationsStack() {
        NotificationHelper.show(activity, "Ana", "Hi");
        // Two calls must post two notifications, not one replacing the other.
        NotificationHelper.show(activity, "Bo", "Yo");
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(2, all.size());
        Set<String> shown = new HashSet<>();
        for (Notification n : all) {
            assertEquals("umbra_messages_v2", n.getChannelId());
            assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
            shown.add(n.extras.getString(Notification.EXTRA_TITLE) + ": "
                + n.extras.getString(Notification.EXTRA_TEXT));
        }
        assertEquals(Set.of("Ana: Hi", "Bo: Yo"), shown);
    }
}
