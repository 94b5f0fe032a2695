package com.meldatia.game.pictris;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

/**
 * Test helpers that run the game as a player would: launch, and let the main looper and the
 * background tasks run until the game is ready.
 */
class Play {
	static MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(activity);
		return activity;
	}

	/** Runs posted work until no puzzle is loading or being laid out. */
	static void settle(MainActivity activity) {
		until(() -> {
			activity.getWindow().getDecorView().requestLayout();
			return !MainActivity.loading && activity.board != null
					&& activity.findViewById(R.id.touchGuard).getVisibility() != android.view.View.VISIBLE;
		});
	}

	static void until(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) return;
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
				Thread.sleep(10);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
