/*
 * Runs whole games through MainActivity and the Play helpers. A launch shows a solved board, a
 * touch scatters it, drags join pieces into groups, and a win moves on to the next photo.
 * assertAllInView and assertGroupsKeepShape state the invariants that scatter and zoom must keep.
 * nudgeJoins works on a copy of the board to tell whether a scatter left piece 0 beside a
 * neighbour. Prefs written before launch set the win count, zoom or saved game that each case
 * starts from.
 */
package com.meldatia.game.pictris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Vibrator;
import android.view.View;
import android.widget.ZoomControls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Play, win, save and restore, zoom, theme and preview, each run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

	static void assertAllInView(MainActivity activity) {
		GameView view = Play.gameView(activity);
		for (int i = 0; i < activity.board.getPieceCount(); i++) {
			Piece piece = activity.board.getPiece(i);
			// Positions are the piece's top-left corner in view pixels. The whole bounding box,
			// width() cells times the cell width, must fit.
			assertTrue(piece.getX() >= 0 && piece.getY() >= 0);
			assertTrue(piece.getX() + piece.width() * Play.cellWidth(activity) <= view.getWidth());
			assertTrue(piece.getY() + piece.height() * Play.cellHeight(activity) <= view.getHeight());
		}
	}

	static void assertGroupsKeepShape(Board board) {
		for (int i = 0; i < board.getPieceCount(); i++) {
			for (int j = 0; j < board.getPieceCount(); j++) {
				Piece a = board.getPiece(i), b = board.getPiece(j);
				// Only grouped pieces, those whose group is not -1, are compared, and each pair is
				// checked in both orders.
				if (a.getGroup() == -1 || a.getGroup() != b.getGroup()) continue;
				// Within a group, pieces keep their picture offsets; for example, origins 50 apart
				// mean positions 50 apart.
				assertEquals(b.getOriginX() - a.getOriginX(), b.getX() - a.getX());
				assertEquals(b.getOriginY() - a.getOriginY(), b.getY() - a.getY());
			}
		}
	}

	@Test
	public void touchAndScatterIconScatterThePiecesWithinTheViewKeepingGroups() {
		MainActivity activity = Play.launch();
		Play.scatter(activity);
		assertFalse(activity.isSolved());
		assertAllInView(activity);
		// A scattered game is saved at once under SAVED, starting with Y.
		assertTrue(Play.prefs().getString("SAVED", "").startsWith("Y"));

		Play.joinOnce(activity);
		int groups = activity.board.countGroups();
		// Scattering again must move whole groups and never split them.
		Play.menu(activity, R.drawable.ic_scatter);
		Play.settle(activity);
		assertEquals(groups, activity.board.countGroups());
		assertGroupsKeepShape(activity.board);
		assertAllInView(activity);
	}

	@Test
	public void cancellingTheScatterSpinnerRestoresTheSavedGame() {
		MainActivity activity = Play.launch();
		String saved = Play.prefs().getString("SAVED", "");
		// Tasks handed to this executor never run, so the layout never finishes and the spinner
		// stays up.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the layout stays running
		Play.touch(Play.gameView(activity), android.view.MotionEvent.ACTION_DOWN, 5, 5);
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		// Cancelling must drop the unfinished scatter, so SAVED is unchanged and the board is
		// still solved.
		spinner.cancel();
		Play.settle(activity);
		assertEquals(saved, Play.prefs().getString("SAVED", ""));
		assertTrue(activity.isSolved());
	}

	/** Whether moving piece 0 down by a pixel would bring it within a cell of a neighbour's place. */
	static boolean nudgeJoins(Board board, int cell) {
		// The check works on a copy rebuilt from its string, so the real board never moves.
		Board copy = new Board(board.toString());
		copy.getPiece(0).setY(copy.getPiece(0).getY() + 1);
		// One cell width is used as both leeways.
		copy.joinGroups(cell, cell);
		return copy.countGroups() < board.countGroups();
	}

	@Test
	public void droppingNearTrueNeighbourJoinsSnapsPulsesAndVibrates() {
		MainActivity activity = Play.launch();
		Play.scatter(activity);
		// Scattering repeats until piece 0 has no neighbour within a cell of its place, so the
		// one-pixel drag below cannot join by chance.
		while (nudgeJoins(activity.board, Play.cellWidth(activity))) { // the scatter left a piece by its neighbour
			Play.menu(activity, R.drawable.ic_scatter);
			Play.settle(activity);
		}
		int groups = activity.board.countGroups();
		Piece piece = activity.board.getPiece(0);
		// A drop one pixel lower moves the piece but must join nothing.
		assertTrue(Play.drag(activity, 0, piece.getX(), piece.getY() + 1)); // near no neighbour
		assertEquals(groups, activity.board.countGroups());

		Play.joinOnce(activity);
		assertTrue(activity.board.countGroups() < groups);
		assertGroupsKeepShape(activity.board);
		// A join shows imgTemp with a picture and vibrates for 100 ms.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imgTemp).getVisibility());
		assertNotNull(((android.widget.ImageView)activity.findViewById(R.id.imgTemp)).getDrawable());
		assertEquals(100, shadowOf((Vibrator)activity.getSystemService(Vibrator.class)).getMilliseconds());
	}

	static void win(MainActivity activity) {
		Play.scatter(activity);
		Play.solve(activity);
		assertTrue(activity.isSolved());
	}

	@Test
	public void secondWinLoadsTheNextPhotoWithSixColumns() {
		// WIN_COUNT 1 makes the coming win the second one.
		Play.prefs().edit().putInt("WIN_COUNT", 1).commit();
		MainActivity activity = Play.launch();
		win(activity);
		assertEquals(2, Play.prefs().getInt("WIN_COUNT", 0));
		// A won game clears SAVED. The default "x" shows that the key holds an empty string rather
		// than being absent.
		assertEquals("", Play.prefs().getString("SAVED", "x"));
		// touchGuard covers the view during the win animation, so settle waits through it.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.touchGuard).getVisibility());

		Play.wait(4000); // the whole picture pulses, then the next photo loads
		Play.settle(activity);
		// The next photo is #1, and the board now has six columns instead of four.
		assertEquals("#1", activity.currentPhotoPath());
		assertEquals(6, activity.board.getCols());
	}

	@Test
	public void afterTheLevelMenuWinsKeepTheColumns() {
		// Once the level menu has been used, a win keeps the four columns.
		Play.prefs().edit().putInt("WIN_COUNT", 1).putBoolean("USED_LEVEL_MENU", true).commit();
		MainActivity activity = Play.launch();
		win(activity);
		activity.onBackPressed(); // skips the win animation
		Play.settle(activity);
		assertEquals("#1", activity.currentPhotoPath());
		assertEquals(4, activity.board.getCols());
	}

	@Test
	public void thirdWinReloadsThePhotoAndShowsPickerAndInterstitial() {
		// At WIN_COUNT 2 the coming win is the third, which reloads #0, opens the picker and
		// records an interstitial time.
		Play.prefs().edit().putInt("WIN_COUNT", 2).commit();
		MainActivity activity = Play.launch();
		win(activity);
		Play.wait(4000);
		Play.settle(activity);
		assertEquals("#0", activity.currentPhotoPath());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.gridLibrary));
		assertTrue(activity.lastInterstitialTime > 0);
	}

	@Test
	public void aNewLaunchRestoresTheSavedGame() {
		MainActivity activity = Play.launch();
		Play.scatter(activity);
		Play.joinOnce(activity);
		String board = activity.board.toString();
		// finish leaves the saved game in prefs for the next launch to read.
		activity.finish();

		MainActivity restored = Play.launch();
		assertEquals(board, restored.board.toString());
		// Every piece of the restored board must get its own piece view.
		assertEquals(restored.board.getPieceCount(), Play.gameView(restored).getPieceViews().size());
		assertFalse(restored.isSolved());
	}

	@Test
	public void aBrokenSavedGameFallsBackToPhotoZero() {
		// The first-run flags are cleared, and SAVED holds an unreadable game for photo 1.
		Play.prefs().edit().putBoolean("FIRST_RUN", false).putBoolean("FIRST_RUN_V5", false).putInt("SELECTED_PHOTO", 1)
				.putString("SAVED", "Ybroken").commit();
		MainActivity activity = Play.launch();
		// Even the fallback builds a board with at least four pieces.
		assertTrue(activity.board.getPieceCount() >= 4);
		// photo #0 is white at its top left corner, photo #1 black
		assertEquals(0xFFFFFFFF, Play.gameView(activity).getPieceViewAt(0).getBitmap().getPixel(1, 1));
	}

	/**
	 * This lists each piece's pattern and cell but not its screen position, so a zoom can be shown
	 * to keep the same cut.
	 */
	static String cells(Board board) {
		String cells = "";
		for (int i = 0; i < board.getPieceCount(); i++)
			cells += board.getPiece(i).getType() + "@" + board.getPiece(i).getTop() + "," + board.getPiece(i).getLeft() + " ";
		return cells;
	}

	@Test
	public void zoomStepsByFiveWithinBoundsAndRebuildsTheSameBoard() {
		MainActivity activity = Play.launch();
		ZoomControls zoom = activity.findViewById(R.id.zoomControls);
		View zoomOut = zoom.getChildAt(0), zoomIn = zoom.getChildAt(1);
		String pieces = cells(activity.board);
		int width = Play.cellWidth(activity);

		zoomIn.performClick();
		Play.settle(activity);
		// Zoom steps by five, so one zoom-in from the start gives 75.
		assertEquals(75, Play.prefs().getInt("ZOOM", 0));
		assertEquals(pieces, cells(activity.board));
		assertTrue(Play.cellWidth(activity) > width);
		assertTrue(activity.isSolved());

		// At 100 a zoom-in changes nothing, and at 40 a zoom-out changes nothing; these are the
		// bounds.
		Play.prefs().edit().putInt("ZOOM", 100).commit();
		zoomIn.performClick();
		Play.settle(activity);
		assertEquals(100, Play.prefs().getInt("ZOOM", 0));
		Play.prefs().edit().putInt("ZOOM", 40).commit();
		zoomOut.performClick();
		Play.settle(activity);
		assertEquals(40, Play.prefs().getInt("ZOOM", 0));

		Play.scatter(activity); // a running game is scattered again at the new size
		zoomIn.performClick();
		Play.settle(activity);
		// From 40 the step gives 45, and the scattered pieces are laid out again inside the view.
		assertEquals(45, Play.prefs().getInt("ZOOM", 0));
		assertFalse(activity.isSolved());
		assertAllInView(activity);
	}

	@Test
	public void themeIconCyclesThroughThreeBackgrounds() {
		MainActivity activity = Play.launch();
		int[] backgrounds = { R.drawable.wood_bkg, R.drawable.graph_bkg_night, R.drawable.graph_bkg };
		for (int i = 0; i < 3; i++) {
			Play.menu(activity, R.drawable.ic_theme);
			// THEME goes 1, 2, 0, and the background follows the listed order.
			assertEquals((i + 1) % 3, Play.prefs().getInt("THEME", -1));
			assertEquals(backgrounds[i],
					shadowOf(activity.findViewById(R.id.layoutMain).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void previewIconsToggleTheGridPreview() {
		MainActivity activity = Play.launch();
		Play.scatter(activity);
		View preview = activity.findViewById(R.id.preview);
		// After a scatter, the preview stays hidden until the preview icon turns it on.
		assertNotEquals(View.VISIBLE, preview.getVisibility());
		Play.menu(activity, R.drawable.ic_preview_on);
		assertTrue(Play.prefs().getBoolean("PREVIEW_ON", false));
		assertEquals(View.VISIBLE, preview.getVisibility());
		Play.menu(activity, R.drawable.ic_preview_off);
		assertFalse(Play.prefs().getBoolean("PREVIEW_ON", true));
		assertEquals(View.GONE, preview.getVisibility());
	}
}
