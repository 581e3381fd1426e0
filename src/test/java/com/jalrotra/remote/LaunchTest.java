/*
 * Checks the launch path on Robolectric. A CrashRecorder is already the default uncaught-exception
 * handler, and the launcher starts nothing at first. After 900 ms of main-looper time the launcher
 * finishes and starts MainActivity, which must show "Connect" and hold every remote view.
 */
package com.jalrotra.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensTheRemoteAfterTheBootScreen() {
        // The handler is checked before any activity is built, so it must already be installed by
        // then.
        assertEquals(CrashRecorder.class, Thread.getDefaultUncaughtExceptionHandler().getClass());
        ActivityController<DiagnosticLauncher> launcher = Robolectric.buildActivity(DiagnosticLauncher.class).setup();
        // Right after setup no activity has been started, because the boot screen holds the
        // launcher until its delay passes.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // idleFor runs only main-thread tasks due within 900 ms of virtual time, so a handoff
        // scheduled later than that fails the next asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(launcher.get().isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Connect", ((Button) main.findViewById(R.id.connect)).getText().toString());
        for (int id : new int[] {R.id.up, R.id.down, R.id.left, R.id.right, R.id.ok, R.id.back, R.id.home,
                R.id.power, R.id.input, R.id.volumeUp, R.id.volumeDown, R.id.mute, R.id.playPause,
                R.id.channelUp, R.id.channelDown, R.id.rewind, R.id.fastForward, R.id.options, R.id.info,
                R.id.guide, R.id.keyboard, R.id.voice, R.id.launchSettings, R.id.promo, R.id.promoTitle,
                R.id.promoText, R.id.deviceName, R.id.status, R.id.connectionDot, R.id.currentTime}) {
            // The hex id in the failure message tells which view is missing.
            assertNotNull(Integer.toHexString(id), main.findViewById(id));
        }
    }
}
