/*
 * Checks that the splash starts BluetoothActivity for a result only once its 2-second fade ends,
 * and finishes when that result comes back. frames steps the paused looper in 16 ms slices, so the
 * animation advances with the test's clock.
 */
package kr.co.telvavex.pro;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import kr.co.belvetro.unit.bt.BluetoothActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

	@Test
	public void splashOpensMainScreenWhenFadeEndsAndLeavesOnItsResult() {
		// Frames run only as the test moves the clock, so the fade takes its 2 s.
		ShadowChoreographer.setPaused(true);
		EntryActivity splash = Robolectric.buildActivity(EntryActivity.class).setup().get();
		// 1800 ms is before the fade ends, so nothing has started.
		frames(1800);
		assertNull(shadowOf(splash).peekNextStartedActivity());

		// 400 ms more passes the 2 s mark.
		frames(400);
		IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
		assertEquals(BluetoothActivity.class.getName(), next.intent.getComponent().getClassName());
		// The splash stays open while the main screen runs.
		assertFalse(splash.isFinishing());

		// Even a canceled result finishes the splash.
		shadowOf(splash).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
		assertTrue(splash.isFinishing());
	}

	private static void frames(int ms) {
		// 16 ms per step; 1800 ms takes 113 steps, reaching 1808 ms.
		for (int t = 0; t < ms; t += 16) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
		}
	}
}
