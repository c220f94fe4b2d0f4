/*
 * Checks Splash's timed hand-off from the launcher. Splash starts nothing within 2.9 seconds and
 * is finishing by 3.1 seconds. It then opens Login when no access token is stored, or the drive
 * list when one is.
 */
package com.renranor.datalock_plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.renranor.datalock_resources.utils.PreferenceStore;
import com.renranor.datalock_resources.utils.SecurityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Intent startFromLauncher() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Advancing the clock 2900 ms and then another 200 ms brackets the delay: nothing is
        // started before it, and Splash is finishing after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void withoutAStoredTokenSplashOpensLoginAfterThreeSeconds() {
        assertEquals(LoginActivity.class.getName(), startFromLauncher().getComponent().getClassName());
    }

    @Test
    public void withAStoredTokenSplashOpensTheDriveList() {
        // The token is stored encrypted, as the app stores it; its value plays no part in the
        // check.
        PreferenceStore.putString(RuntimeEnvironment.getApplication(), "ACCESS_TOKEN", SecurityUtils.aesEncryptString("token"));
        Intent next = startFromLauncher();
        assertEquals(DeviceScanActivity.class.getName(), next.getComponent().getClassName());
        // The drive list learns through the "isFrom" extra that Splash opened it.
        assertEquals("Splash", next.getStringExtra("isFrom"));
    }
}
