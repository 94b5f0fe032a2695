/*
 * Drives MainActivity as a player would under Robolectric. launch builds the activity and waits.
 * touch, swipeLeft and drag send MotionEvents, and click and menu pick adapter items by drawable
 * id. After anything that starts work, settle or until keep idling the main looper and sleeping so
 * background tasks can finish, within 20 seconds. placeOne, joinOnce and solve build on drag to
 * assemble the picture at a spot in the view's free room.
 */
package com.meldatia.game.pictris;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test helpers that run the game as a player would: launch, touch, drag and click, and let the
 * main looper and the background tasks run until the game is ready again.
 */
class Play {
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Writes an own photo and its thumbnail into a slot, as adding a photo would. */
	static String ownPhoto(int slot, int width, int height, int color) throws Exception {
		// Files go into the pictris folder under the app's files directory.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pictris");
		dir.mkdirs();
		String[] paths = new String[2];
		for (int i = 0; i < 2; i++) {
			File file = new File(dir, (i == 0 ? "pic_" : "thm_") + slot + ".jpg");
			// Shifting by 2 * i quarters each side for the thumbnail, so 480 x 640 gives 120 x
			// 160.
			Bitmap bitmap = Bitmap.createBitmap(width >> (2 * i), height >> (2 * i), Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(color);
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
			paths[i] = file.getAbsolutePath();
		}
		// Both paths are stored under the slot's keys, which the picker reads.
		prefs().edit().putString("pic_" + slot, paths[0]).putString("thm_" + slot, paths[1]).commit();
		return paths[0];
	}

	/** Flings across a view from right to left. */
	static void swipeLeft(View view) {
		long start = SystemClock.uptimeMillis();
		for (int step = 0; step <= 4; step++) {
			// Five events 10 ms apart run from x 250 to 50 at y 40: down, three moves and up.
			int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent event = MotionEvent.obtain(start, start + step * 10, action, 250 - step * 50, 40, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
		// This runs the work the gesture posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs an action that ends the process, stopping it at System.exit. */
	@SuppressWarnings("removal")
	static void expectExit(Runnable action) {
		// The installed manager is kept so it can be put back in finally.
		SecurityManager system = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			action.run();
			// Reaching this line means the action returned without exiting. The catch takes only
			// SecurityException, so this error propagates.
			throw new AssertionError("no exit");
		} catch (SecurityException exit) {
		} finally {
			System.setSecurityManager(system);
		}
	}

	static MainActivity launch() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle(activity);
		return activity;
	}

	/** Runs posted work until no puzzle is loading or being laid out. */
	static void settle(MainActivity activity) {
		// All three must hold. loading is a static flag on MainActivity, and the touch guard stays
		// visible through the win animation.
		until(() -> !MainActivity.loading && activity.board != null
				&& activity.findViewById(R.id.touchGuard).getVisibility() != View.VISIBLE);
	}

	static void until(Callable<Boolean> condition) {
		// The limit is 20 seconds of wall-clock time. Each round idles the looper, checks the
		// condition, then sleeps 10 ms so background threads can progress.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) return;
				if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
				Thread.sleep(10);
			}
		} catch (Exception e) {
			// Only exceptions land here, such as an interrupt or one thrown by the condition. The
			// timeout's AssertionError is an Error and passes straight through.
			throw new AssertionError(e);
		}
	}

	/** Lets animations and delayed work run for the given time. */
	static void wait(int millis) {
		// This advances the looper's clock and runs delayed messages that fall due within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static void click(AdapterView<?> grid, long itemId) {
		for (int i = 0; i < grid.getCount(); i++) {
			// Items are matched by id, which for the drawable-backed grids is the drawable id.
			if (grid.getItemIdAtPosition(i) == itemId) {
				grid.performItemClick(grid.getChildAt(i), i, itemId);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no item " + itemId);
	}

	static void press(android.app.AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void menu(MainActivity activity, int iconRes) {
		click((AdapterView<?>)activity.findViewById(R.id.gridMenu), iconRes);
	}

	static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static GameView gameView(MainActivity activity) {
		return activity.findViewById(R.id.gameView);
	}

	static int cellWidth(MainActivity activity) {
		// Piece 0's bitmap covers its whole box, so dividing by its width in cells gives pixels
		// per cell; for example, 240 px over 4 cells is 60.
		return gameView(activity).getPieceViewAt(0).getBitmap().getWidth() / activity.board.getPiece(0).width();
	}

	static int cellHeight(MainActivity activity) {
		return gameView(activity).getPieceViewAt(0).getBitmap().getHeight() / activity.board.getPiece(0).height();
	}

	/**
	 * Grabs the piece by one of its cells that no other piece covers and drops it with its corner
	 * at x, y; false when every cell is covered.
	 */
	static boolean drag(MainActivity activity, int index, int x, int y) {
		Piece piece = activity.board.getPiece(index);
		int w = cellWidth(activity), h = cellHeight(activity);
		GameView view = gameView(activity);
		// Cells are tried in row order, skipping holes and cells that another piece lies over.
		for (int cell = 0; cell < piece.width() * piece.height(); cell++) {
			int row = cell / piece.width(), column = cell % piece.width();
			// The grab point is the centre of the cell.
			int grabX = piece.getX() + column * w + w / 2, grabY = piece.getY() + row * h + h / 2;
			if (piece.isHole(row, column) || view.pieceIndexAt(grabX, grabY, w, h) != index) continue;
			// The grab offset is kept, so the piece's corner lands on x, y.
			int dropX = grabX + x - piece.getX(), dropY = grabY + y - piece.getY();
			touch(view, MotionEvent.ACTION_DOWN, grabX, grabY);
			touch(view, MotionEvent.ACTION_MOVE, dropX, dropY);
			touch(view, MotionEvent.ACTION_UP, dropX, dropY);
			shadowOf(Looper.getMainLooper()).idle();
			return true;
		}
		return false;
	}

	/**
	 * Drags one piece, with its group, to its place in the picture laid with its corner at the
	 * given share of the free room in the view, or just beside that place. Pieces lying in that
	 * area go first, before others cover them. False when every piece is there or none can be
	 * grabbed.
	 */
	static boolean placeOne(MainActivity activity, float share) {
		Board board = activity.board;
		int w = cellWidth(activity), h = cellHeight(activity);
		// The picture's corner is set within the free room, with a 2-pixel margin on each side.
		// For example, a view width of 1000, 6 columns of 100 and share 0.5 give (1000 - 600 - 4)
		// * 0.5 + 2 = 200.
		int dx = (int)((gameView(activity).getWidth() - board.getCols() * w - 4) * share) + 2;
		int dy = (int)((gameView(activity).getHeight() - board.getRows() * h - 4) * share) + 2;
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < board.getPieceCount(); i++) {
				Piece piece = board.getPiece(i);
				int x = piece.getOriginX() + dx, y = piece.getOriginY() + dy;
				// inArea is true when the piece's box overlaps the picture's rectangle at dx, dy.
				boolean inArea = piece.getX() < dx + board.getCols() * w && piece.getY() < dy + board.getRows() * h
						&& piece.getX() + piece.width() * w > dx && piece.getY() + piece.height() * h > dy;
				// Pass 0 moves only pieces in the area, and pass 1 moves any piece that is not yet
				// at its place.
				if ((pass == 1 || inArea) && (piece.getX() != x || piece.getY() != y) && drag(activity, i, x, y))
					return true;
			}
		}
		return false;
	}

	/** Places pieces until a drop joins groups, moving the picture's place when stuck. */
	static void joinOnce(MainActivity activity) {
		int groups = activity.board.countGroups();
		float[] shares = { 0.5f, 0f, 1f, 0.25f, 0.75f };
		// The loop stops at the first drop that lowers the group count. A failed placeOne moves on
		// to the next share, and more than 10 failures or 100 drops fail the check.
		for (int tries = 0, drops = 0; activity.board.countGroups() == groups; drops++) {
			if ((!placeOne(activity, shares[tries % shares.length]) && ++tries > 10) || drops > 100)
				throw new AssertionError("no piece to place");
		}
	}

	/** Scatters the solved board with a touch and waits for the pieces to be laid out. */
	static void scatter(MainActivity activity) {
		// A touch near the corner of the view on the solved board starts the scatter.
		touch(gameView(activity), MotionEvent.ACTION_DOWN, 5, 5);
		settle(activity);
	}

	/** Places pieces until the puzzle is one group. */
	static void solve(MainActivity activity) {
		while (activity.board.countGroups() > 1) joinOnce(activity);
	}
}
