/*
 * Exercises the photo picker, the level dialog and the deletion of own photos through the menu.
 * The picker shows 16 cells. Page 0 holds bundled photos and page 1 own slots from 100. Prefs keep
 * each own photo as pic_ and thm_ paths under its slot, next to SELECTED_PHOTO and PAGE.
 * openPicker, clickCell and delete are shared with AddPhotoTest.
 */
package com.meldatia.game.pictris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The photo picker, the level dialog and deleting own photos, from the menu. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	static GridView openPicker(MainActivity activity) {
		Play.menu(activity, R.drawable.ic_photo);
		return ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gridLibrary);
	}

	static int shownResource(GridView grid, int position) {
		// This asks the adapter for a fresh cell and reads which drawable its icon was created
		// from.
		View cell = grid.getAdapter().getView(position, null, grid);
		return shadowOf(((ImageView)cell.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	static void clickCell(GridView grid, int position) {
		grid.performItemClick(grid.getChildAt(position), position, 0);
		// The condition is true at once, so until idles the main looper just once.
		Play.until(() -> true);
	}

	@Test
	public void pickerPagesBetweenBundledAndOwnPhotosAndLoadsTheChosenOne() throws Exception {
		String own = Play.ownPhoto(100, 480, 640, 0xFF00AA00);
		MainActivity activity = Play.launch();
		GridView grid = openPicker(activity);
		// The hex resource ids are compared as they stand.
		assertEquals(16, grid.getAdapter().getCount());
		assertEquals(R.drawable.tn_pic3, shownResource(grid, 3));
		assertEquals(0x7f0700cc, shownResource(grid, 15));

		// Clicking cell 15 turns to page 1 and stores that in PAGE.
		clickCell(grid, 15);
		assertEquals(1, Play.prefs().getInt("PAGE", 0));
		assertEquals(0x7f0700a1, shownResource(grid, 1));
		assertEquals(0x7f0700ce, shownResource(grid, 15));
		// Swipes switch between the two pages in either direction: 1 to 0, then 0 back to 1.
		Play.swipeLeft(grid);
		assertEquals(0, Play.prefs().getInt("PAGE", 1));
		Play.swipeLeft(grid);
		assertEquals(1, Play.prefs().getInt("PAGE", 0));

		clickCell(grid, 0);
		Play.settle(activity);
		// Cell 0 of page 1 is own slot 100, so choosing it selects 100 and loads its file.
		assertEquals(100, Play.prefs().getInt("SELECTED_PHOTO", 0));
		assertEquals(own, activity.currentPhotoPath());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtLevelMessage) != null);

		grid = openPicker(activity);
		clickCell(grid, 1); // an empty own slot asks where the photo comes from
		// pendingSlot keeps which slot the next added photo will fill.
		assertEquals(101, activity.pendingSlot);
		GridView sources = (GridView)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(R.drawable.gallery, sources.getAdapter().getItemId(0));
		assertEquals(R.drawable.inet, sources.getAdapter().getItemId(1)); // no camera here

		Play.prefs().edit().putInt("PAGE", 0).commit();
		grid = openPicker(activity);
		// Cell 7 of page 0 is bundled photo 7, named #7.
		clickCell(grid, 7);
		Play.settle(activity);
		assertEquals(7, Play.prefs().getInt("SELECTED_PHOTO", 0));
		assertEquals("#7", activity.currentPhotoPath());
	}

	@Test
	public void levelDialogOffersComputedLevelsAndAppliesTheChosenOne() {
		MainActivity activity = Play.launch();
		Play.menu(activity, R.drawable.ic_level);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView info = dialog.findViewById(R.id.txtLevelMessage);
		View prev = dialog.findViewById(R.id.prevLevel), next = dialog.findViewById(R.id.nextLevel);
		int lastCols = 0;
		// Levels must rise in columns, and each must split into whole four-cell pieces, between 4
		// and 100 of them.
		for (Object item : activity.levels) {
			MainActivity.LevelOption level = (MainActivity.LevelOption)item;
			assertEquals(0, level.rows * level.cols % 4);
			assertEquals(level.rows * level.cols / 4, level.pieceCount);
			assertTrue(level.pieceCount >= 4 && level.pieceCount <= 100);
			assertTrue(level.cols > lastCols);
			lastCols = level.cols;
		}
		assertEquals("5", info.getText().toString()); // 4 columns, 5 rows
		// prev is hidden at the first level.
		assertEquals(View.INVISIBLE, prev.getVisibility());

		next.performClick();
		assertEquals(View.VISIBLE, prev.getVisibility());
		// The message shows the piece count of the current level.
		assertEquals("" + ((MainActivity.LevelOption)activity.levels.get(1)).pieceCount, info.getText().toString());
		// A left swipe on the preview also steps forward, here to index 2.
		Play.swipeLeft(dialog.findViewById(R.id.gimgView));
		assertEquals(2, activity.levelIndex);
		// Stepping to the last level hides next. One step back then selects the second to last
		// level.
		for (int i = 2; i < activity.levels.size(); i++) next.performClick();
		assertEquals(View.INVISIBLE, next.getVisibility());
		prev.performClick();

		// Accepting sets USED_LEVEL_MENU and rebuilds the board with the chosen level's columns.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Play.settle(activity);
		assertTrue(Play.prefs().getBoolean("USED_LEVEL_MENU", false));
		assertEquals(((MainActivity.LevelOption)activity.levels.get(activity.levels.size() - 2)).cols,
				activity.board.getCols());
	}

	@Test
	public void aPhotoTooNarrowForAnyLevelShowsTheBrokenImage() throws Exception {
		// A photo 30 pixels wide fits no level. Choosing it shows a toast holding an ImageView,
		// and the board is unchanged.
		Play.ownPhoto(100, 30, 640, 0xFF0000AA);
		Play.prefs().edit().putInt("PAGE", 1).commit();
		MainActivity activity = Play.launch();
		String board = activity.board.toString();
		clickCell(openPicker(activity), 0);
		assertTrue(org.robolectric.shadows.ShadowToast.getLatestToast().getView() instanceof ImageView);
		assertEquals(board, activity.board.toString());
	}

	static void delete(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This makes only one looper pass. Callers settle again when a photo reload follows.
		Play.until(() -> true);
	}

	@Test
	public void deleteIconRemovesTheSelectedOwnPhotoAndFallsBackToPhotoZero() throws Exception {
		String first = Play.ownPhoto(100, 480, 640, 0xFF00AA00);
		String second = Play.ownPhoto(101, 480, 640, 0xFFAA0000);
		// With own slot 100 selected and FIRST_RUN cleared, launch opens that photo.
		Play.prefs().edit().putBoolean("FIRST_RUN", false).putInt("SELECTED_PHOTO", 100).commit();
		MainActivity activity = Play.launch();
		assertEquals(first, activity.currentPhotoPath());
		Play.menu(activity, R.drawable.ic_delete);
		delete(ShadowAlertDialog.getLatestAlertDialog());
		Play.settle(activity);

		assertFalse(new File(first).exists());
		// The thumbnail path is the photo path with thm_ in place of pic_, as ownPhoto writes
		// them.
		assertFalse(new File(first.replace("pic_", "thm_")).exists());
		assertEquals("#0", activity.currentPhotoPath());
		assertEquals(second, Play.prefs().getString("pic_100", "")); // the gap is closed
		// Slot 101's keys are gone once its photo has moved down.
		assertFalse(Play.prefs().contains("pic_101") || Play.prefs().contains("thm_101"));
	}

	@Test
	public void longPressOnAnOwnPhotoDeletesItAndKeepsTheSelection() throws Exception {
		Play.ownPhoto(100, 480, 640, 0xFF00AA00);
		String doomed = Play.ownPhoto(101, 480, 640, 0xFFAA0000);
		String kept = Play.ownPhoto(102, 480, 640, 0xFF0000AA);
		Play.prefs().edit().putBoolean("FIRST_RUN", false).putInt("SELECTED_PHOTO", 102).putInt("PAGE", 1).commit();
		MainActivity activity = Play.launch();
		GridView grid = openPicker(activity);
		// A long press on cell 1, which is slot 101, asks to delete that photo.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 0);
		delete(ShadowAlertDialog.getLatestAlertDialog());

		assertFalse(new File(doomed).exists());
		assertEquals(kept, Play.prefs().getString("pic_101", ""));
		// Slot 102 moves down to close the gap, and the selection follows it, so the same photo
		// stays loaded.
		assertEquals(101, Play.prefs().getInt("SELECTED_PHOTO", 0));
		assertEquals(kept, activity.currentPhotoPath());
		// Cell 2 now shows the drawable that an empty own cell showed in the paging test.
		assertEquals(0x7f0700a1, shownResource(grid, 2));
	}

	@Test
	public void selectionRangesSlotCompactionAndNextPhoto() throws Exception {
		// Slots 104 and 114 leave gaps. Valid selections are 0 to 14 and 100 to 114, and any other
		// value reads as #0.
		String own = Play.ownPhoto(104, 480, 640, 0xFF00AA00);
		String last = Play.ownPhoto(114, 480, 640, 0xFFAA0000);
		Play.prefs().edit().putInt("SELECTED_PHOTO", 114).commit();
		MainActivity activity = Play.launch();
		assertEquals(last, activity.currentPhotoPath());
		int[] outOfRange = { 115, 99, 15, -1 };
		for (int selected : outOfRange) {
			Play.prefs().edit().putInt("SELECTED_PHOTO", selected).commit();
			assertEquals("#0", activity.currentPhotoPath());
		}

		Play.prefs().edit().putInt("SELECTED_PHOTO", 114).commit();
		// Building the picker compacts own slots: 104 becomes 100 and 114 becomes 101, and the
		// selection follows.
		openPicker(activity).getAdapter();
		assertEquals(own, Play.prefs().getString("pic_100", ""));
		assertEquals(last, Play.prefs().getString("pic_101", ""));
		assertEquals(101, Play.prefs().getInt("SELECTED_PHOTO", 0));
		assertFalse(Play.prefs().contains("pic_104") || Play.prefs().contains("pic_114"));

		assertEquals("#0", activity.nextPhoto()); // after the last own photo come the bundled ones
		Play.prefs().edit().putInt("SELECTED_PHOTO", 14).commit();
		// From bundled photo 14, the next photo is the first own one, and it becomes selected.
		assertEquals(own, activity.nextPhoto());
		assertEquals(100, Play.prefs().getInt("SELECTED_PHOTO", 0));
		Play.prefs().edit().putInt("WIN_COUNT", 3).commit();
		assertNull(activity.nextPhoto());
	}
}
