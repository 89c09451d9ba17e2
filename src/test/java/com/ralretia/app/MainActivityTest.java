/*
 * Checks that MainActivity starts, that the app's icon is the launcher mipmap and that
 * system_libs_prefix resolves to "/system/lib/".
 */
package com.ralretia.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void appStartsWithItsIcon() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(R.mipmap.ic_launcher, activity.getApplicationInfo().icon);
        assertEquals("/system/lib/", activity.getString(R.string.system_libs_prefix));
    }
}
