/*
 * Checks a first launch with empty preferences: photo #0 is shown solved on a four-column board,
 * and the game view holds one piece view per board piece. The four-item menu, the zoom controls
 * and the ad banner must all be showing.
 */
package com.meldatia.game.pictris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstLaunchShowsPhotoZeroSolvedInFourColumnsWithMenuZoomAndBanner() {
		MainActivity activity = Play.launch();

		assertEquals("#0", activity.currentPhotoPath());
		assertEquals(4, activity.board.getCols());
		// At least one row of four pieces.
		assertTrue(activity.board.getPieceCount() >= 4);
		GameView gameView = activity.findViewById(R.id.gameView);
		assertEquals(activity.board.getPieceCount(), gameView.getPieceViews().size());
		assertTrue(activity.isSolved());

		GridView menu = activity.findViewById(R.id.gridMenu);
		assertEquals(4, menu.getAdapter().getCount()); // photo, level, theme, info
		assertEquals(R.drawable.ic_photo, menu.getAdapter().getItemId(0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.zoomControls).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewLayout).getVisibility());
	}
}
