package com.ralretia.stubs;

import com.ralretia.app.PermissionHelper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the app's native side: a Robolectric shadow of PermissionHelper whose native
 * callback keeps each media permission result it hears, in order, for the caller to read.
 */
@Implements(PermissionHelper.class)
public class NativeSideShadow {
    public static final List<Boolean> mediaPermissionResults = new ArrayList<>();

    @Implementation
    protected static void nativeOnMediaPermissionResult(boolean granted) {
        mediaPermissionResults.add(granted);
    }
}
