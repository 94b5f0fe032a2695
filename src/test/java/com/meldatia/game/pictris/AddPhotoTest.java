/*
 * Drives MainActivity through adding an own photo. chooseSource opens the picker on the own-photos
 * page and picks a source. The tests then answer the gallery or camera intent that was started,
 * and crop runs the crop screen and hands its result back before the assertions read the saved
 * prefs and files. Every image comes from writeTwoColourJpeg, so the kept half of a crop can be
 * told by its colour. The last test checks ExifRotator on its own, using a JPEG tagged as rotated.
 */
package com.meldatia.game.pictris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import com.meldatia.lib.panacrop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import promo.ads.ExifRotator;

/** Adding an own photo from the gallery or the camera, through the crop screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddPhotoTest {

	/** A 200 x 100 JPEG, red on the left half and blue on the right. */
	static void writeTwoColourJpeg(OutputStream out) throws Exception {
		// The image is 200 x 100, so keeping the right half gives a 100 x 100 blue square, and a
		// 90° turn gives 100 x 200 with red on top.
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		for (int x = 100; x < 200; x++)
			for (int y = 0; y < 100; y++) bitmap.setPixel(x, y, Color.BLUE);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		// The method closes the stream it was given, so each caller passes a fresh stream and must
		// not use it afterwards.
		out.close();
	}

	/** Opens the source dialog for own slot 100 from the picker and picks a source there. */
	static void chooseSource(MainActivity activity, int source) {
		// PAGE 1 makes the picker show own photos, so cell 0 is slot 100. The value is committed
		// before the picker opens so that it is read there.
		Play.prefs().edit().putInt("PAGE", 1).commit();
		PickerTest.clickCell(PickerTest.openPicker(activity), 0);
		// The source dialog's view is a GridView whose item ids are drawable ids, so source is a
		// drawable such as R.drawable.gallery.
		Play.click((GridView)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), source);
	}

	static ShadowActivity.IntentForResult started(Activity activity) {
		// This takes the next started-for-result request, or null when there is none, so each call
		// consumes one request.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	static void assertColour(int expected, int actual) {
		// Each channel may differ by less than 40, which absorbs JPEG loss; for example, red 255
		// read back as 230 still passes.
		assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 40
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
	}

	/**
	 * Runs the crop screen that MainActivity started for the 200 x 100 image, drags the frame's
	 * top-left corner to the image's top middle when asked, and presses done.
	 */
	static void crop(MainActivity activity, boolean dragCorner) {
		// The crop request must be the next one MainActivity started after the pick or capture
		// result was received.
		ShadowActivity.IntentForResult request = started(activity);
		assertEquals(203, request.requestCode);
		CropImageActivity screen = Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
		// Child 0 of the crop layout is the image view the frame is dragged on, and child 1 is
		// pressed as done.
		ViewGroup layout = (ViewGroup)((ViewGroup)screen.findViewById(android.R.id.content)).getChildAt(0);
		if (dragCorner) {
			View view = layout.getChildAt(0);
			// The image is fitted inside the view and keeps its 2:1 shape, so the scale is the
			// smaller ratio. For example, a 400 x 300 view gives min(2, 3) = 2, and the image
			// spans 400 x 200 at left 0, top 50.
			float scale = Math.min(view.getWidth() / 200f, view.getHeight() / 100f);
			int left = (int)((view.getWidth() - 200 * scale) / 2), top = (int)((view.getHeight() - 100 * scale) / 2);
			Play.touch(view, MotionEvent.ACTION_DOWN, left, top);
			// Moving the corner right by half the scaled width leaves the frame over the right
			// half only, which is 100 x 100 source pixels.
			Play.touch(view, MotionEvent.ACTION_MOVE, left + (int)(100 * scale), top);
			Play.touch(view, MotionEvent.ACTION_UP, left + (int)(100 * scale), top);
		}
		layout.getChildAt(1).performClick();
		// The crop screen's result code and data go back to MainActivity as the answer to the crop
		// request.
		shadowOf(activity).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// This waits until the cropped photo has loaded, before the caller reads prefs and files.
		Play.settle(activity);
	}

	/** Answers the gallery pick that MainActivity started with the 200 x 100 image. */
	static void pickFromGallery(MainActivity activity) throws Exception {
		File picked = new File(activity.getFilesDir(), "picked.jpg");
		writeTwoColourJpeg(new FileOutputStream(picked));
		// The gallery answer is a content Uri from the app's FileProvider authority.
		Uri uri = FileProvider.getUriForFile(activity, "com.meldatia.game.pictris.fileprovider", picked);
		// This answers whichever request was started next, which must be the gallery pick.
		shadowOf(activity).receiveResult(started(activity).intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	@Test
	public void aGalleryPhotoIsCroppedIntoTheEmptySlotAndOffersLevels() throws Exception {
		MainActivity activity = Play.launch();
		chooseSource(activity, R.drawable.gallery);
		ShadowActivity.IntentForResult pick = started(activity);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertNull(started(activity)); // a cancelled pick changes nothing

		chooseSource(activity, R.drawable.gallery);
		pickFromGallery(activity);

		crop(activity, true); // the frame starts over the whole image and keeps its right half

		String saved = Play.prefs().getString("pic_100", "");
		assertTrue(new File(saved).getName().startsWith("pic_100_"));
		assertTrue(new File(Play.prefs().getString("thm_100", "")).exists());
		assertEquals(100, Play.prefs().getInt("SELECTED_PHOTO", 0));
		// The new slot is selected and loaded at once.
		assertEquals(saved, activity.currentPhotoPath());
		Bitmap photo = BitmapFactory.decodeFile(saved);
		// Only the right half was kept, so the photo is 100 x 100 and blue at its left edge.
		assertEquals(100, photo.getWidth());
		assertEquals(100, photo.getHeight());
		assertColour(Color.BLUE, photo.getPixel(10, 50));
		// After the load, the level dialog is shown for the new photo.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txtLevelMessage));
	}

	@Test
	public void aPhotoAddedAfterDeletingOneLeavesTheMovedPhotoAlone() throws Exception {
		// Slot 100 is red and slot 101 green. Deleting slot 100 below moves the green photo into
		// slot 100.
		Play.ownPhoto(100, 480, 640, Color.RED);
		String moved = Play.ownPhoto(101, 480, 640, Color.GREEN);
		Play.prefs().edit().putInt("PAGE", 1).commit();
		MainActivity activity = Play.launch();
		GridView grid = PickerTest.openPicker(activity);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		PickerTest.delete(ShadowAlertDialog.getLatestAlertDialog()); // slot 101's photo moves to 100
		// After the deletion, cell 1 is the empty slot 101, so the new photo goes there.
		PickerTest.clickCell(grid, 1);
		Play.click((GridView)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), R.drawable.gallery);
		pickFromGallery(activity);
		crop(activity, false);

		// The new photo takes slot 101, and slot 100 keeps the moved green file untouched.
		assertEquals(101, Play.prefs().getInt("SELECTED_PHOTO", 0));
		assertEquals(moved, Play.prefs().getString("pic_100", ""));
		assertColour(Color.GREEN, BitmapFactory.decodeFile(moved).getPixel(10, 10));
	}

	@Test
	public void aCameraPhotoIsWrittenThroughTheProviderAndCropped() throws Exception {
		// Robolectric reports no camera unless told to. Without this feature, PickerTest sees only
		// gallery and internet sources.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		MainActivity activity = Play.launch();
		chooseSource(activity, R.drawable.camera);
		ShadowActivity.IntentForResult capture = started(activity);
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
		assertNull(started(activity)); // a failed camera changes nothing
		chooseSource(activity, R.drawable.camera);
		capture = started(activity);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The capture is told to write to a content Uri. Writing through the resolver does the
		// camera app's part.
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content", output.getScheme());
		writeTwoColourJpeg(activity.getContentResolver().openOutputStream(output));
		// RESULT_OK comes with no data, so the photo must be read from the output Uri.
		shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

		// Without a drag, the whole 200 x 100 image is kept.
		crop(activity, false);
		Bitmap photo = BitmapFactory.decodeFile(Play.prefs().getString("pic_100", ""));
		assertEquals(200, photo.getWidth());
		assertEquals(100, photo.getHeight());
		assertEquals(100, Play.prefs().getInt("SELECTED_PHOTO", 0));
	}

	@Test
	public void exifRotatorTurnsARotatedJpegUpright() throws Exception {
		// A temporary file is used, since only ExifRotator is checked here and no activity is
		// involved.
		File file = File.createTempFile("rotated", ".jpg");
		writeTwoColourJpeg(new FileOutputStream(file));
		ExifInterface exif = new ExifInterface(file.getPath());
		// The tag asks for a 90° turn, while the stored pixels stay 200 x 100.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();

		// correctOrientation reads the tag from the path and returns a turned bitmap, so 200 x 100
		// becomes 100 x 200.
		Bitmap upright = ExifRotator.correctOrientation(file.getPath(), BitmapFactory.decodeFile(file.getPath()));
		assertEquals(100, upright.getWidth());
		assertEquals(200, upright.getHeight());
		assertColour(Color.RED, upright.getPixel(50, 20)); // the left half is now on top
		assertColour(Color.BLUE, upright.getPixel(50, 180));
	}
}
