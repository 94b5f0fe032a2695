/*
 * Runs the main screen of a picture puzzle game. A photo comes from a bundled resource, a user
 * slot kept in shared preferences, the gallery, the camera or a web image; it is cropped, saved as
 * scaled copies and cut into a Board of pieces shown as views in GameView. Loading runs loadPhoto,
 * then loadBoardFrom, then prepareBoard, which decodes the photo, picks a level, sizes the cells
 * and builds boardBitmap; PhotoLoadTask or startBoard then builds the piece views, and
 * BoardBuildTask scatters them through layoutPieces. boardTouchListener drags groups, joins them
 * and checks for a win with isSolved. Game state lives in the static prefs under keys such as
 * SAVED, SELECTED_PHOTO, COLS, ZOOM, PAGE and the pic_/thm_ slot keys.
 */
package com.meldatia.game.pictris;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.meldatia.lib.panacrop.CropImage;
import com.meldatia.lib.panacrop.CropImageView;

import promo.ads.AdBanner;
import promo.ads.AdDisplay;
import promo.ads.ExifRotator;
import promo.ads.IconAdapter;
import promo.ads.ReviewPrompt;
import promo.ads.SpinnerDialog;
import promo.ads.ThumbnailAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;


/**
 * Members used here but not declared here, such as isPro, setupAds, ConsentListener,
 * showInterstitial, getBannerHeight, showView, hideView and isViewVisible, come from
 * AdsBillingActivity or its supertypes. attachBanner is overridden below.
 */
public class MainActivity extends AdsBillingActivity {

	/**
	 * The current photo scaled to exactly cols × cellWidth by rows × cellHeight in prepareBoard.
	 * Piece bitmaps, the preview, the level dialog and the win image are all drawn from it.
	 * prepareBoard recycles the old one before replacing it.
	 */
	private static Bitmap boardBitmap;

	/**
	 * Display density relative to 160 dpi, so a 480 dpi screen gives 3.0. padViews uses it to keep
	 * buttons at least 48 dp.
	 */
	public static float density;

	/**
	 * Shorter display side in pixels. It sizes icons, thumbnails, dialogs and scaled photo copies,
	 * and caps the column count in computeLevels at screenMinSize / minPieceSize.
	 */
	public static int screenMinSize;
	/**
	 * Shape bitmap passed to Piece.render when the whole solved picture is drawn for the win
	 * animation.
	 */
	static Bitmap borderBitmap;

	/**
	 * Indexed by piece type: startBoard decodes pieceDrawableIds[type] into pieceBitmaps[type], so
	 * every type that Board produces must be below this array's length.
	 */
	final static int[] pieceDrawableIds = new int[] {
		R.drawable.p0, R.drawable.p1, R.drawable.p2, R.drawable.p3, R.drawable.p4,
		R.drawable.p5, R.drawable.p6, R.drawable.p7, R.drawable.p8, R.drawable.p9,
		R.drawable.p10, R.drawable.p11, R.drawable.p12, R.drawable.p13, R.drawable.p14,
		R.drawable.p15, R.drawable.p16, R.drawable.p17, R.drawable.p18 };

	/**
	 * Filled lazily by startBoard. Because it is static, decoded shapes are reused by later boards
	 * and by later instances of the activity.
	 */
	static Bitmap[] pieceBitmaps = new Bitmap[pieceDrawableIds.length]; // piece bitmaps cache
	/**
	 * Holds the FileProvider URI of a saved web image, or the crop result. openGallery and
	 * openCamera clear it before launching.
	 */
	private Uri photoUri;

	/**
	 * True while PhotoLoadTask is running; it is cleared when the task finishes or is cancelled.
	 */
	public static boolean loading = false;

	private int cols, rows, screenWidth, screenHeight;
	/**
	 * cellWidth and cellHeight are the pixel size of one grid cell, set in prepareBoard. snapX and
	 * snapY are the join distances passed to board.joinGroups. stickTolerance is 3 mm in pixels
	 * and is the lower bound for both snap distances.
	 */
	private int cellWidth, cellHeight, snapX, snapY, stickTolerance;
	/**
	 * firstRun and firstRunV5 are read once in onCreate and then cleared in prefs, so only this
	 * launch sees them as true. keepBoard is set by the zoom buttons so the next load reuses the
	 * board. resumeAfterLoad makes startBoard scramble again after a zoom made during play.
	 */
	private boolean firstRun, firstRunV5, playing, keepBoard, resumeAfterLoad;
	/**
	 * Path last accepted by prepareBoard. A null or empty path passed to loadPhoto reuses it.
	 */
	private String currentPhoto;

	private ZoomControls zoomControls;
	private int boardWidth, boardHeight;
	private RelativeLayout boardLayout;
	private int dragOffsetX;
	private int dragOffsetY;
	/**
	 * Index of the piece being dragged, or -1 when no drag is active. ACTION_DOWN sets it and
	 * ACTION_UP resets it.
	 */
	protected int dragIndex = -1;

	/**
	 * Clamp range for the dragged piece's left and top margins. ACTION_DOWN computes it so the
	 * group cannot be dragged outside gameView.
	 */
	protected int dragMinX;
	protected int dragMaxX;
	protected int dragMinY;
	protected int dragMaxY;

	/**
	 * Share of the board, in percent, that the puzzle picture may fill. It comes from the ZOOM
	 * pref, which the zoom buttons keep between 40 and 100.
	 */
	private int zoomPercent;

	private SwipeRefreshLayout refreshLayout;

	private int iconSize;
	private Random random;

	/**
	 * Copies each piece's model x and y into the margins of its view and redraws. Call it after
	 * any change to piece positions in the model, or the views show stale places.
	 */
	protected void updatePieceLayouts() {
		for (int i = 0; i < board.getPieceCount(); i++) {
			RelativeLayout.LayoutParams params = gameView.getPieceViewAt(i).getParams();
			params.leftMargin = board.getPiece(i).getX();
			params.topMargin = board.getPiece(i).getY();
			gameView.getPieceViewAt(i).setParams(params);
		}
		gameView.invalidate();
	}

	/**
	 * THEME 0, 1 and 2 choose the graph, wood and night tiles. Any other stored value also gets
	 * the graph tile.
	 */
	private void applyTheme() {
		int theme = prefs.getInt("THEME", 0);
		setTiledBackground(findViewById(R.id.layoutMain),
						   theme == 2 ? R.drawable.graph_bkg_night :
						   theme == 1 ? R.drawable.wood_bkg : R.drawable.graph_bkg);
	}

	/**
	 * Order matters here. prefs is loaded before super.onCreate and setupAds, which use it. Board
	 * setup waits for the first global layout, because boardLayout reports size 0 until it has
	 * been measured.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Permits disk and network work on the main thread without StrictMode flagging it. Prefs
		// commits and bitmap decoding in this class run on the UI thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setupAds(prefs, new ConsentListener() { });

		applyTheme();
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		boardLayout = (RelativeLayout)findViewById(R.id.layoutBoard);
		tempImage = (ImageView)findViewById(R.id.imgTemp);
		gameView = (GameView)findViewById(R.id.gameView);
		touchGuard = (ImageView)findViewById(R.id.touchGuard);
		previewView = (GridImageView)findViewById(R.id.preview);
		zoomControls = (ZoomControls)findViewById(R.id.zoomControls);

		// Converts 3 mm to pixels; at 160 dpi that is about 18 px. The dimension resource is used
		// if the result is below 2.
		stickTolerance = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,
														3, getResources().getDisplayMetrics());
		if (stickTolerance < 2) stickTolerance = getResources().getDimensionPixelSize(R.dimen.min_stick_tolerance);

		// Equal start and end alpha, zero duration and fillAfter together hold the preview at 35%
		// opacity for as long as it is shown.
		previewAnim = new AlphaAnimation(0.35f, 0.35f);
		previewAnim.setDuration(0);
		previewAnim.setFillAfter(true);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenMinSize = Math.min(screenWidth, screenHeight);
		density = dm.densityDpi / 160f;

		// The icon size is capped by the launcher's large icon size. If the ActivityManager lookup
		// throws, one sixth of the short side is used instead.
		try {
			ActivityManager am = (ActivityManager)getSystemService(
				Activity.ACTIVITY_SERVICE);
			iconSize = Math.min(screenMinSize / 6, am.getLauncherLargeIconSize());
		} catch (Exception e) {
			iconSize = screenMinSize / 6;
		}

		borderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.border);
		random = new Random();

		cols = prefs.getInt("COLS", 4);
		// The flag is cleared in prefs at once, but the field stays true for this launch, so
		// restoreBoard and showPhotoPicker still see the first run.
		firstRun = prefs.getBoolean("FIRST_RUN", true);
		if (firstRun) saveBoolean("FIRST_RUN", false);
		firstRunV5 = prefs.getBoolean("FIRST_RUN_V5", true);
		if (firstRunV5) saveBoolean("FIRST_RUN_V5", false);

		// restoreBoard needs real board dimensions. The listener removes itself so the board is
		// restored only once, not on every later layout pass.
		boardLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override public void onGlobalLayout() {
					restoreBoard();
					boardLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
			});

		refreshMenu();

		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

				@Override public void onClick(View v) {
					// Each tap adds 5 percent, capped at 100, so 70 becomes 75. keepBoard makes
					// loadPhoto(null, cols) lay out the same board at the new cell size instead of
					// generating a new one.
					int zoom = getZoom() + 5;
					saveInt("ZOOM", zoom > 100 ? 100 : zoom);
					keepBoard = true;
					loadPhoto(null, cols);
				}
			});

		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

				@Override public void onClick(View v) {
					// Steps down by 5 percent with a floor of 40, for example from 45 to 40. The
					// board is then reloaded the same way as for zoom-in.
					int zoom = getZoom() - 5;
					saveInt("ZOOM", zoom < 40 ? 40 : zoom);
					keepBoard = true;
					loadPhoto(null, cols);
				}
			});

		// Activity result launchers must be registered before the activity is started, which is
		// why this happens in onCreate. A picked gallery image and a successful camera shot both
		// lead to startCrop.
		galleryLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
						  uri -> onPhotoUriPicked(uri));
		cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(),
						  granted -> onCameraResult(granted));

		// Only non-Pro users get the AdBanner that showExitDialog relies on, and only their
		// launches count toward PLAYED_COUNT.
		if (!isPro) {
			adHelper = new AdBanner();
			adHelper.refresh(context);
			incrementPlayedCount();
		}
		new ReviewPrompt(context).onAppStart();
	}

	@Override
	protected void onDestroy() {
		// Dismisses both task spinners before the window goes away, so neither dialog outlives the
		// activity.
		dismissProgress();
		dismissBoardDialog();
		super.onDestroy();
	}

	/**
	 * A bundled photo is addressed as "#" plus its index in this array. photoCount equals its
	 * length and also bounds the user slots, which run from 100 to 100 + photoCount - 1.
	 */
	int[] photoResIds = new int[] {
		R.drawable.pic0, R.drawable.pic1, R.drawable.pic2, R.drawable.pic3, R.drawable.pic4,
		R.drawable.pic5, R.drawable.pic6, R.drawable.pic7, R.drawable.pic8, R.drawable.pic9,
		R.drawable.pic10, R.drawable.pic11, R.drawable.pic12, R.drawable.pic13, R.drawable.pic14 }; // bundled puzzle photos

	/**
	 * Kept parallel to photoResIds. The picker grid puts its page-switch item right after these
	 * thumbnails.
	 */
	int[] thumbResIds = new int[] { R.drawable.tn_pic0,
		R.drawable.tn_pic1, R.drawable.tn_pic2, R.drawable.tn_pic3, R.drawable.tn_pic4, R.drawable.tn_pic5, R.drawable.tn_pic6,
		R.drawable.tn_pic7, R.drawable.tn_pic8, R.drawable.tn_pic9, R.drawable.tn_pic10, R.drawable.tn_pic11, R.drawable.tn_pic12,
		R.drawable.tn_pic13, R.drawable.tn_pic14 }; // thumbnails

	final int delayMs = 500;
	/**
	 * Set on the first back press of a Pro user. A Handler clears it after 2 s, so only a second
	 * press inside that window exits.
	 */
	boolean exitPending = false;
	/**
	 * Spinner of BoardBuildTask. It is separate from progressDialog, which belongs to
	 * PhotoLoadTask.
	 */
	private SpinnerDialog loadingDialog = null;

	/**
	 * One difficulty choice: a grid of rows × cols cells, with pieceCount computed in
	 * computeLevels as a quarter of the cell count.
	 */
	class LevelOption {

		public int rows;
		public int cols;
		public int pieceCount;

		public LevelOption(int rows, int cols, int pieces) {
			this.rows = rows;
			this.cols = cols;
			pieceCount = pieces;
		}
	}

	/**
	 * The guards on isRefreshing avoid restarting or stopping the swipe-refresh indicator twice.
	 */
	private void startRefresh() {
		if (!refreshLayout.isRefreshing()) refreshLayout.setRefreshing(true);
	}

	private void stopRefresh() {
		if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);
	}

	/**
	 * Runs on BoardBuildTask's worker thread and only changes piece positions in the model.
	 * cellMap models gameView as whole cells. The first pass keeps existing groups in place,
	 * snapped to the nearest cell, and sets ungrouped pieces aside. The second pass puts the rest
	 * into the first free cell in row-major order, marking cells around placed pieces. Pieces that
	 * still do not fit are scattered at random. Every loop polls isInterrupted so cancelling the
	 * task stops the work.
	 */
	private void layoutPieces() {

		// gameView must already be laid out. With a width of 1080 and a cellWidth of 126, for
		// example, the grid has 8 columns and the 72 leftover pixels are not used.
		int w = gameView.getWidth();
		int h = gameView.getHeight();

		ArrayList< Integer> freePieces = new ArrayList< Integer>(); // these pieces are still free
		for (int i = 0; i < board.getPieceCount(); i++) {
			freePieces.add(board.getPiece(i).getId());
		}

		Collections.shuffle(freePieces); // make fully random

		int gridRows = h / cellHeight;
		int gridCols = w / cellWidth;
		// -1 = empty cell, -2 = cell next to a placed piece, else the id of the piece
		int[][] cellMap = new int[gridRows][gridCols];
		for (int i = 0; i < gridRows; i++) {
			for (int j = 0; j < gridCols; j++) {
				cellMap[i][j] = -1;
			}
		}

		boolean tried = true; // no group placed yet
		ArrayList< Integer> pending = new ArrayList< Integer>();

		// 1st pass: keep each group at its current position, snapped to the grid
		while (!isInterrupted()) {

			// pieces of the same group move together
			int id = freePieces.get(0);
			// Only the first free piece is taken each round. Its whole group is then placed or
			// deferred at once, so the list shrinks by at least one id per round.
			Piece piece = board.getPiece(id);
			int group = piece.getGroup();

			if (group != -1) {

				ArrayList< Integer> congruentPieces = board.piecesInGroup(group);
				int x = board.getGroupX(id);
				int y = board.getGroupY(id);
				// The group's pixel position is rounded to the nearest cell; x = 310 with a
				// cellWidth of 100 gives column 3. Each member then goes to the target cell plus
				// its own top/left minus the group's pivot top/left.
				int targetCol = (int)Math.round(x * 1.0 / cellWidth);
				int targetRow = (int)Math.round(y * 1.0 / cellHeight);
				int pivotRow = board.getGroupTop(id);
				int pivotCol = board.getGroupLeft(id);
				boolean fits = true;

				// All members are checked before any is stamped, so a group is placed whole or not
				// at all in this pass.
				for (int congruentId : congruentPieces) {
					if (isInterrupted()) return;
					Piece q = board.getPiece(congruentId);
					if (!board.fitsIn(targetRow - pivotRow + q.getTop(),
									  targetCol - pivotCol + q.getLeft(),
									  q.getType(), cellMap)) {
						fits = false;
						break;
					}

				}

				// A group that does not fit where it is goes to pending, so the second pass can
				// look for free cells elsewhere.
				if (!fits) {
					pending.addAll(congruentPieces); // keep them for later
					freePieces.removeAll(congruentPieces); // done with them
				} else {
					for (int congruentId : congruentPieces) {
						if (isInterrupted()) return;
						Piece q = board.getPiece(congruentId);
						board.stamp(targetRow - pivotRow + q.getTop(),
									targetCol - pivotCol + q.getLeft(),
									q.getType(), q.getId(), true, cellMap);
					}
					freePieces.removeAll(congruentPieces); // done with them
					tried = false;
				}

			} else {
				// piece not in any group
				freePieces.remove(0);
				pending.add(id);
				tried = false;
			}

			// The loop also stops when the tried flag is still true after a round.
			if (freePieces.isEmpty() || tried) break;

		}

		// we have pending pieces to place
		freePieces.addAll(pending);
		// Becomes true once the adjacency marks have been cleared for a leftover piece; after that
		// no new marks are added.
		boolean clear = false;

		// 2nd pass: fits in any free cell
		while (!isInterrupted()) {
			// Stays true when no cell in the grid fitted the current piece or group.
			boolean done = true;
			if (!freePieces.isEmpty()) {

				int id = freePieces.get(0);
				Piece piece = board.getPiece(id);
				int group = piece.getGroup();

				// Scans cells row by row and takes the first one where the piece, or every member
				// of its group, fits.
				for (int i = 0; i < gridRows; i++) {

					for (int j = 0; j < gridCols; j++) {
						if (isInterrupted()) return;

						if (group != -1) {

							ArrayList< Integer> congruentPieces = board.piecesInGroup(group);
							int pivotRow = board.getGroupTop(id);
							int pivotCol = board.getGroupLeft(id);
							boolean fits = true;

							for (int congruentId : congruentPieces) {
								if (isInterrupted()) return;
								Piece q = board.getPiece(congruentId);
								if (!board.fitsIn(i - pivotRow + q.getTop(),
												  j - pivotCol + q.getLeft(),
												  q.getType(), cellMap)) {
									fits = false;
									break;
								}
							}

							if (!fits) continue; // try next cell

							for (int congruentId : congruentPieces) { // place the whole group
								Piece q = board.getPiece(congruentId);
								board.stamp(i - pivotRow + q.getTop(),
											j - pivotCol + q.getLeft(),
											q.getType(), q.getId(), true, cellMap);
							}
							freePieces.removeAll(congruentPieces);
							done = false;
							break;

						} else { // group = -1
							if (!board.fitsIn(i, j, piece.getType(), cellMap)) continue; // try next cell
							board.stamp(i, j, piece.getType(), piece.getId(), true, cellMap);
							freePieces.remove(0);
							done = false;
							break;
						}
					}

					if (!done) break; // pick next piece
				}

				// Turns free cells in the eight-cell neighbourhood of every placed piece into -2,
				// until clear has been set.
				if (clear == false) markAdjacentCells(cellMap); // mark neighborhood cells as <adjacent>

				// When a piece finds no cell while marks exist, the marks are turned back into
				// free cells once and the same piece is tried again.
				if (!freePieces.isEmpty() && done && !clear) { // left over piece

					clearMarkedCells(cellMap); // free the <adjacent> cells again
					clear = true;
					continue; // and try the piece again
				}

				// Goes on to the next piece. The loop falls through to writing positions when the
				// list is empty, or when a piece still fails after the marks were cleared.
				if (!freePieces.isEmpty() && !done) continue;

			}

			// Grows as pieces are positioned, so each piece is set only from the first cell where
			// it is met in row-major order. That cell's row gives y, and its column minus
			// piece.getOffset() gives x.
			ArrayList< Integer> excludeIds = new ArrayList< Integer>(); // cell values that are not pieces
			excludeIds.add(-1);
			excludeIds.add(-2);

			for (int i = 0; i < gridRows; i++) {

				for (int j = 0; j < gridCols; j++) {
					int pieceId = cellMap[i][j];

					if (!excludeIds.contains(pieceId)) {
						Piece piece = board.getPiece(pieceId);
						piece.setX((j - piece.getOffset()) * cellWidth);
						piece.setY(i * cellHeight);
						excludeIds.add(pieceId);
					}
				}
			}

			int n = freePieces.size();
			if (freePieces.isEmpty()) break; // OK, all pieces are placed

			// Leftovers get random positions that keep their group's box inside the view. With w =
			// 1080 and a group 2 cells of 126 wide, x falls in 0..827. A group wider than the view
			// gets x = 0.
			while (true) {

				// scatter the leftovers at random positions
				int id = freePieces.get(0);
				Piece piece = board.getPiece(id);

				int[] cg = board.groupSize(id);
				int groupWidth = cg[1] * cellWidth;
				int groupHeight = cg[0] * cellHeight;
				int y, x = groupWidth >= w ? 0 : random.nextInt(w - groupWidth);
				y = groupHeight >= h ? 0 : random.nextInt(h - groupHeight);

				if (piece.getGroup() == -1) {
					piece.setPosition(x, y);
					freePieces.remove(0);
				} else {
					// A grouped leftover moves as one: every free member is shifted by the same dx
					// and dy, taken from the group's current position to the random point. The
					// loop runs backwards so remove(i) does not shift the indices still to be
					// visited.
					int pivotX = board.getGroupX(id);
					int pivotY = board.getGroupY(id);
					int dx = x - pivotX;
					int dy = y - pivotY;

					for (int i = freePieces.size() - 1; i >= 0; i--) {
						int congruentId = freePieces.get(i);
						Piece congruent = board.getPiece(congruentId);

						if (congruent.getGroup() == piece.getGroup()) {
							congruent.setPosition(congruent.getX() + dx, congruent.getY() + dy);
							freePieces.remove(i);
						}
					}
				}

				if (freePieces.isEmpty()) break;

			}

			// The outer loop always ends here after one full round; the while only provides the
			// continue targets used above.
			break;
		}
	}

	/**
	 * AsyncTask.cancel(true) interrupts the worker thread, and layoutPieces polls this to stop
	 * early.
	 */
	private boolean isInterrupted() {
		return Thread.currentThread().isInterrupted();
	}

	/**
	 * An id of -1 means the selected photo. The positive button deletes the slot's photo and
	 * thumbnail files and their keys. If that slot was selected, selection falls back to bundled
	 * photo 0, which is loaded. The slots are then compacted. Dismissing the dialog rebuilds the
	 * menu and, when a grid is given, its items.
	 */
	private void showPhotoOptions(int id, GridView grid) {

		if (id == -1) id = getSelectedPhotoId();
		String thumb = prefs.getString("thm_" + id, "#2131165345");
		LinearLayout layout = new LinearLayout(MainActivity.this);
		int margin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		layout.setPadding(margin, margin, margin, margin);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		ImageView imageView = new ImageView(MainActivity.this);
		imageView.setImageBitmap(BitmapFactory.decodeFile(thumb));
		layout.addView(imageView);
		// Here attachBanner only sizes the image view, to half the short side in both directions.
		// The view has already been added to layout, so its layout params exist.
		attachBanner(imageView, screenMinSize / 2, screenMinSize / 2);
		final int imageId = id;

		final AlertDialog dialog = new AlertDialog.Builder(this)
		.setView(layout)
		.setPositiveButton(" ", new DialogInterface.OnClickListener() {

				@Override public void onClick(DialogInterface di, int which) {
					String key = "pic_" + imageId;
					String thumbKey = "thm_" + imageId;
					File file = new File(prefs.getString(key, ""));
					file.delete();
					file = new File(prefs.getString(thumbKey, ""));
					file.delete();
					prefs.edit().remove(key).remove(thumbKey).commit();

					di.dismiss();
					if (getSelectedPhotoId() == imageId) {
						saveInt("SELECTED_PHOTO", 0);
						loadPhoto("#0", cols);
					}

					compactPhotoSlots(photoCount);
				}
			})
		.setNeutralButton(" ", null).show();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override public void onDismiss(DialogInterface di) {
					refreshMenu();
					if (grid != null) ((ThumbnailAdapter)grid.getAdapter()).setItems(buildPhotoList());
				}
			});

		// The buttons carry a blank label, so only the icons drawn below the text identify them.
		tintDialogButtons(dialog, R.drawable.delete, 0, R.drawable.close);
	}

	private void dismissProgress() {

		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	/**
	 * Scatters the pieces off the UI thread through layoutPieces while touchGuard blocks touches
	 * and gameView is hidden. Cancelling the spinner interrupts the work, and onCancelled restores
	 * the saved game, or else bundled photo 0 with 4 columns. On success resetBoard aligns groups
	 * and saves the state, and play begins.
	 */
	private class BoardBuildTask extends AsyncTask< Void, Void, Void> {

		@Override protected void onPreExecute() {
			touchGuard.setVisibility(View.VISIBLE);
			loadingDialog = new SpinnerDialog(MainActivity.this);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCanceledOnTouchOutside(false);
			loadingDialog.setCancelable(true);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override public void onCancel(DialogInterface dialog) {
						BoardBuildTask.this.cancel(true);
					}
				});
			loadingDialog.show();
			gameView.setVisibility(View.INVISIBLE);
			super.onPreExecute();
		}

		@Override protected Void doInBackground(Void... params) {
			layoutPieces();
			return null;
		}

		@Override protected void onPostExecute(Void result) {
			try {
				// Returns before touching any views if the activity is already finishing.
				if (isFinishing()) return;
				dismissBoardDialog();
			} catch (Exception e) { }

			touchGuard.setVisibility(View.GONE);
			gameView.setVisibility(View.VISIBLE);
			resetBoard();
			gameView.bringGroupToFront(-1);
			playing = true;
			refreshMenu();

			super.onPostExecute(result);
		}

		@Override protected void onCancelled() {
			loading = false;
			touchGuard.setVisibility(View.GONE);
			gameView.setVisibility(View.VISIBLE);
			String saved = prefs.getString("SAVED", "");
			if (!restoreSaved(saved)) loadPhoto("#0", 4);
			super.onCancelled();
		}

	}

	/**
	 * Swaps the main menu grid for browser controls. Taps are dispatched by icon id, so the order
	 * of the array only affects display.
	 */
	private void setupWebMenu() {

		final int[] icons = new int[] { R.drawable.ic_back,
										R.drawable.ic_home, R.drawable.ic_edit, R.drawable.ic_search, R.drawable.ic_close };

		final GridView grid = (GridView)findViewById(R.id.gridMenu);
		grid.setNumColumns(icons.length);
		// Integer division comes first: an iconSize of 100 gives 100 / 8 = 12, then 12 × 2 = 24 px
		// of padding.
		final int padding = iconSize / 8 * 2;
		grid.setAdapter(new IconAdapter(this, icons, iconSize + padding, padding));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override public void onItemClick(AdapterView< ? > parent, View view, int position,
						long id) {
					switch (icons[position]) {
						case R.drawable.ic_back:
							imgBackClicked(null);
							break;
						case R.drawable.ic_close:
							showWebMenu();
							break;
						case R.drawable.ic_edit:
							showUrlDialog(false);
							break;
						case R.drawable.ic_home:
							webView.loadUrl(defaultUrl);
							break;
						case R.drawable.ic_search:
							showUrlDialog(true);
							break;
					}
				}
			});
	}
	/**
	 * pic_N holds the path of a user photo and thm_N the path of its thumbnail, for N from 100 to
	 * 100 + photoCount - 1. folderName is the directory used by saveScaledCopy.
	 */
	final String photoKeyPrefix = "pic_";
	final String thumbKeyPrefix = "thm_";
	final String folderName = "pictris";
	final int photoCount = photoResIds.length;

	/**
	 * Rebuilds the main icon grid from the current state and is called after almost every state
	 * change. When not playing, the scatter and preview icons are dropped. While playing, only the
	 * preview icon that switches to the other state is kept. Delete appears only for a user photo.
	 * The preview and the zoom button states are refreshed as well.
	 */
	private void refreshMenu() {
		GridView menu = (GridView)findViewById(R.id.gridMenu);
		Integer[] ids = new Integer[] { R.drawable.ic_photo, R.drawable.ic_level, R.drawable.ic_scatter, R.drawable.ic_preview_on,
										R.drawable.ic_preview_off, R.drawable.ic_delete,
										R.drawable.ic_theme, R.drawable.ic_info };

		final List< Integer> iconList = new ArrayList< Integer>(Arrays.asList(ids));

		if (!playing) {
			// The Integer object makes this List.remove(Object), which removes by value; a bare
			// int would call remove(int) and remove by index.
			iconList.remove(new Integer(R.drawable.ic_preview_on));
			iconList.remove(new Integer(R.drawable.ic_preview_off));
			iconList.remove(new Integer(R.drawable.ic_scatter));

		} else {
			// keep only the icon that toggles the preview to its other state
			iconList.remove(new Integer(
								prefs.getBoolean("PREVIEW_ON", false) ?
								R.drawable.ic_preview_on : R.drawable.ic_preview_off));
		}

		updatePreview();
		// Uses zoomPercent from the last prepareBoard, so a button is disabled exactly at the 100
		// and 40 limits enforced by the listeners.
		zoomControls.setIsZoomInEnabled(zoomPercent < 100);
		zoomControls.setIsZoomOutEnabled(zoomPercent > 40);
		if( getSelectedPhotoId() < this.photoResIds.length )
			iconList.remove(new Integer(R.drawable.ic_delete));

		final int[] icons = new int[iconList.size()];

		for (int i = 0; i < iconList.size(); i++)
			icons[i] = iconList.get(i);

		menu.setNumColumns(icons.length);
		final int padding = iconSize / 8 * 2;
		menu.setAdapter(new IconAdapter(this, icons, iconSize + padding, padding));

		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override public void onItemClick(AdapterView< ? > parent, View view, int position,
						long id) {
					switch (icons[position]) {
						case R.drawable.ic_delete:
							showPhotoOptions(-1, null);
							break;
						case R.drawable.ic_info:
							showAboutDialog();
							break;
						case R.drawable.ic_level:
							showLevelDialog();
							break;
						case R.drawable.ic_photo:
							showPhotoPicker();
							break;
						case R.drawable.ic_preview_off:
						case R.drawable.ic_preview_on:
							toggleBooleanPref("PREVIEW_ON", false);
							refreshMenu();
							break;
						case R.drawable.ic_scatter:
							startSolve();
							break;
						case R.drawable.ic_theme:
							// Cycles through 0, 1, 2 and back to 0, then repaints the background
							// at once.
							int theme = prefs.getInt("THEME", 0); // 3 styles
							saveInt("THEME", ++theme % 3);
							applyTheme();
							break;
					}
				}
			});
	}

	/**
	 * commit writes synchronously, so the count is stored before onCreate continues.
	 */
	private void incrementPlayedCount() {
		prefs.edit().putInt(playedCountKey, getPlayedCount() + 1).commit();
	}

	/**
	 * A negative odd number gives a remainder of -1, which still counts as odd.
	 */
	boolean isOdd(int number) {
		return number % 2 != 0;
	}

	/**
	 * For a URL with a host, Glide is given a Referer header set to that host. If java.net.URL
	 * cannot parse the string or finds no host, the plain Uri is loaded instead. The image is
	 * limited to the longer screen side, and the result goes to saveBitmapAsPhoto and then to
	 * cropping.
	 */
	private void loadImageFromUri(Uri uri) {

		GlideUrl glideUrl = null;
		try {
			String url = uri.toString();
			URL downloadUrl = new URL(url);
			String host = downloadUrl.getHost();

			if (host != null && !host.isEmpty())
				glideUrl = new GlideUrl(
					url,
					new LazyHeaders.Builder().addHeader("Referer", host).build());
		} catch (Exception e) { }

		Point sz = getScreenSize();
		Glide.with(context)
			.asBitmap()
			.load(glideUrl != null ? glideUrl : uri)
			.override(Math.max(sz.x, sz.y))
			.into(new CustomTarget<Bitmap>() {
				@Override public void onLoadCleared(Drawable placeholder) { }

				@Override public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> transition) {
					saveBitmapAsPhoto(bmp);
				}
			});
	}

	/**
	 * pendingUri is the file the camera app writes into; onCameraResult crops it on success. If
	 * launching fails, nothing happens.
	 */
	void openCamera() {
		photoUri = null;
		pendingUri = createCameraUri(context);
		try {
			cameraLauncher.launch(pendingUri);
		} catch (Exception e) { }
	}

	/**
	 * Rejects a null image or one under minImageSize (48 px) on either side, so 40 × 600 fails.
	 * Otherwise it writes a 95-quality JPEG under files/pictures, wraps it in a FileProvider URI
	 * and starts cropping. The authority must match a FileProvider declared for the app.
	 */
	private boolean saveBitmapAsPhoto(Bitmap bmp) {
		try {
			if (bmp == null || bmp.getWidth() < minImageSize || bmp.getHeight() < minImageSize) {
				showBrokenToast();
				return false;
			}

			File file = createImageFile();
			FileOutputStream out = new FileOutputStream(file);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
				out.flush();
			} finally {
				out.close();
			}
			photoUri = FileProvider.getUriForFile(this,
										"com.meldatia.game.pictris.fileprovider", file);
			startCrop(photoUri);
			return true;
		} catch (Exception e) {
			showBrokenToast();
		}

		return false;
	}

	/**
	 * Spinner of PhotoLoadTask; dismissProgress closes it.
	 */
	SpinnerDialog progressDialog = null;

	/**
	 * The title is the app name plus " v" and the version name when the lookup works. The HTML's
	 * img tags are resolved through ResourceImageGetter. The purchase button exists only for
	 * non-Pro users. The movement method is set after show, because the message TextView exists
	 * only then, and it is what makes the links clickable.
	 */
	private void showAboutDialog() {

		String title = getString(R.string.app_name);
		String versionName = "";

		try {
			versionName = " v" +
						  getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) { }

		title += versionName;
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
										  .setIcon(R.drawable.ic_launcher)
										  .setTitle(title)
										  .setMessage(Html.fromHtml("<img src='namaste'>"
																	+ "<small>"
																	+ "<a href='https://photos.example/p/1'>Frutas by Marco Delgado Ruiz</a>, <a href='http://www.publicdomainpictures.net/view-image.php?image=33775'>Tiger Cub Portrait by Helen Brooks</a>, <a href='http://www.publicdomainpictures.net/view-image.php?image=34433'>The House In The Field by Irina Volkova</a>, <a href='http://www.publicdomainpictures.net/view-image.php?image=28071'>Rattan Basketry Cover Of Lichen 2 by Oskar Lindqvist</a>, <a href='http://www.publicdomainpictures.net/view-image.php?image=18117'>Party Balloons Background by Tomas Novotny</a>, <a href='https://commons.wikimedia.org/wiki/File:Mona_Lisa,_by_Leonardo_da_Vinci,_from_C2RMF_retouched.jpg'>Mona Lisa by C2RMF</a>, <a href='http://www.publicdomainpictures.net/view-image.php?image=8088'>Beagle Pup by Danny Fenwick</a>, <a href='https://photos.example/p/2'>Parrot 1 by R Vermeulen</a>, <a href='http://www.publicdomainpictures.net/view-image.php?image=16540'>Mini Cooper Car by Tomas Novotny</a>, <a href='http://www.publicdomainpictures.net/view-image.php?image=168386'>Dahlia Flower by Luc Moreau</a>, <a href='http://www.publicdomainpictures.net/view-image.php?image=165075'>Sunrise In The Mountains by Luc Moreau</a>, <a href='https://photos.example/p/3'>Giuseppe Verdi, Palermo by photofan42</a>, <a href='http://www.publicdomainpictures.net/view-image.php?image=18254'>Balloons And Balls by Frank Weller</a>, <a href='http://www.publicdomainpictures.net/view-image.php?image=138150'>Euro Coins by Anonymous</a>, <a href='http://www.publicdomainpictures.net/view-image.php?image=9670'>Colorful Autumn Leaves by Eva Dvorakova</a>"
																	+
																	"</small>" +
																	"<br><br><img src='fb_mail'>"
																	+
																	"<a " +
																	"href='mailto:support@studio.example?subject=" +
																	title +
																	"'>" +
																	"support@studio.example</a></small>",
																	new ResourceImageGetter(),
																	null))
										  .setNegativeButton(" ", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					shareApp();
				}
			}).setNeutralButton(" ", null);
		if (!isPro) {
			builder.setPositiveButton(" ", new DialogInterface.OnClickListener() {

					@Override public void onClick(DialogInterface dialog, int id) {
						showProUpgrade();
					}
				});
		}

		AlertDialog dialog = builder.show();
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setCompoundDrawablesWithIntrinsicBounds(
			R.drawable.buy, 0, 0, 0);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setCompoundDrawablesWithIntrinsicBounds(
			R.drawable.share, 0, 0, 0);
		messageText.setMovementMethod(LinkMovementMethod.getInstance());

		tintDialogButtons(dialog, R.drawable.buy, R.drawable.share, R.drawable.close);
	}

	/**
	 * uri is null when the user leaves the picker without choosing.
	 */
	private void onPhotoUriPicked(Uri uri) {
		if (uri != null) startCrop(uri);
	}

	/**
	 * pendingUri must still be the URI the camera wrote into.
	 */
	private void onCameraResult(Boolean success) {
		if (success && pendingUri != null) startCrop(pendingUri);
	}

	final String defaultUrl = "https://www.bing.com/images/search?q=nature+animal";
	private WebView webView;

	// lay out the puzzle once the board size is known
	private void restoreBoard() {
		// The size is read inside the first global layout callback; before that the layout reports
		// 0.
		boardWidth = boardLayout.getWidth(); // NOW available
		boardHeight = boardLayout.getHeight(); // NOW available

		if (boardWidth == 0) boardWidth = screenWidth;

		// Falls back to the screen height minus an eighth of the short side, minus the banner
		// height for non-Pro users. A 1920 px screen with a 1080 px short side gives 1785 minus
		// the banner.
		if (boardHeight == 0) boardHeight =
				screenHeight - screenMinSize / 8   - (isPro ?  0 : getBannerHeight());

		// The first run loads bundled photo 0 at 4 columns. With no saved game the current photo
		// is loaded. With a saved game on the first run of v5, only its column count is reused, on
		// a new puzzle; substring(1) strips the leading Y/N flag. Otherwise the saved board is
		// restored.
		String savedState = prefs.getString("SAVED", "");
		if (this.firstRun) {
			loadPhoto("#0", 4);
		} else

			if (savedState.equals("")) {

				if (!loadPhoto(currentPhotoPath(), cols))
					loadPhoto("#0", 4);

			} else {

				if (firstRunV5) {

					Board restoredBoard = new Board(savedState.substring(1));
					loadPhoto(currentPhotoPath(), restoredBoard.getCols());

				} else {
					if (!(restoreSaved(savedState))) loadPhoto("#0", 4);
				}
			}

	}

	public void doNothing(View v) { }

	private ImageView touchGuard;
	private GridImageView previewView;
	private AlphaAnimation previewAnim;
	ActivityResultLauncher<PickVisualMediaRequest> galleryLauncher;
	private ActivityResultLauncher<Uri> cameraLauncher;
	private ImageView tempImage;
	private Vibrator vibrator;
	private AdBanner adHelper;

	/**
	 * The WebView is set up lazily, the first time web search is opened.
	 */
	private void openWebSearch() {
		if (webView == null) setupWebView();
		showWebScreen();
	}

	/**
	 * The picker is limited to images.
	 */
	void openGallery() {
		photoUri = null;
		galleryLauncher.launch(new PickVisualMediaRequest.Builder()
				.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
	}

	/**
	 * Fits the image inside the given box while keeping its aspect ratio, and returns the whole
	 * picture's width and height, truncated. For a 1000 × 500 image in an 800 × 800 box, 800 / 800
	 * > 500 / 1000, so width = 800 and height = 400.
	 */
	int[] calcPieceSize(Bitmap image, int maxPieceWidth, int maxPieceHeight) {
		double imgWidth = image.getWidth(), imgHeight = image.getHeight();
		double maxHeight = maxPieceHeight, maxWidth = maxPieceWidth;
		double newWidth, newHeight;

		if ((maxHeight / maxWidth) > (imgHeight / imgWidth)) {
			newWidth = maxWidth;
			newHeight = (imgHeight * maxWidth) / imgWidth;
		} else {
			newHeight = maxHeight;
			newWidth = (imgWidth * maxHeight) / imgHeight;
		}

		return new int[] { Double.valueOf(newWidth).intValue(),
						   Double.valueOf(newHeight).intValue() };
	}

	/**
	 * Back is handled in priority order. During the win animation (touchGuard visible) it skips to
	 * the next puzzle. In the web screen it navigates back. Otherwise it saves the game and exits:
	 * non-Pro users see the exit dialog, Pro users must press twice within 2 s.
	 */
	@Override
	public void onBackPressed() {

		// skip the win animation if it is showing
		if (touchGuard.getVisibility() == View.VISIBLE) {

			try {
				tempImage.clearAnimation();
			} catch (Exception e) { }

			touchGuard.setVisibility(View.GONE);
			// After more than two wins nextPhoto returns null, and loadPhoto then reuses
			// currentPhoto.
			this.loadPhoto(nextPhoto(), this.cols); // load next puzzle
			return;
		}

		if (isViewVisible(R.id.layoutWebView)) {
			imgBackClicked(null);
			return;
		}

		saveState();

		if (!isPro) {
			showExitDialog();
			return;
		}

		if (exitPending) {
			finish();
			System.exit(0);
		} else {
			exitPending = true;
			showToast("Press again to exit");
			new Handler().postDelayed(new Runnable() {
					@Override public void run() {
						exitPending = false;
					}
				}, 2000);
		}
	}

	/**
	 * Only successful results are handled. A crop result hides the web screen, stores the cropped
	 * file into pendingSlot through savePickedPhoto and then asks for a level.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) return;

		switch (requestCode) {

			case CROP_IMAGE_ACTIVITY_REQUEST_CODE: {

				showWebMenu();
				CropImageView.CropResult result = CropImage.getActivityResult(data);
				if (resultCode == Activity.RESULT_OK) {
					photoUri = result.getUri();
					savePickedPhoto(photoUri.getPath());
					showLevelDialog();
				}
				break;
			}
		}
	}

	@Override public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	/**
	 * The search term is appended after Uri.encode, so spaces and symbols become URL-safe.
	 */
	final String searchUrlPrefix = "https://www.bing.com/images/search?q=";
	/**
	 * Both the progress and the page-finished callbacks check this flag, so the hint toast appears
	 * once per activity, whichever callback fires first.
	 */
	private boolean firstPageLoad = true;

	/**
	 * JavaScript is enabled, and links open inside the WebView because URL loading is overridden.
	 * The swipe-refresh indicator follows page start, finish and errors. Taps, double taps and
	 * long presses go through handleHitResult, and a found image closes the web screen.
	 */
	private void setupWebView() {

		webView = (WebView)findViewById(R.id.webView);
		setupWebMenu();
		refreshLayout = (SwipeRefreshLayout)findViewById(R.id.refreshLayout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				@Override public void onRefresh() {
					webView.reload();
				}
			});
		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true); // enable javascript
		webSettings.setSupportMultipleWindows(false);
		registerForContextMenu(webView);
		webView.setWebChromeClient(new WebChromeClient() {
				@Override public void onProgressChanged(WebView view, int progress) {

					if (progress == 100) {
						stopRefresh();

						if (firstPageLoad) {
							firstPageLoad = false;
							showToast("Tap photo to load it.");
						}
					}

					super.onProgressChanged(view, progress);
				}
			});
		webView.setWebViewClient(new WebViewClient() {
				@Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					startRefresh();
				}

				@Override public void onReceivedError(WebView view, int errorCode,
											String description, String failingUrl) {

					stopRefresh();
				}

				@Override public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					stopRefresh();

					if (firstPageLoad) {
						firstPageLoad = false;
						showToast("Tap photo to load it.");
					}
				}

				// The request-based overload delegates to the String overload, so both API paths
				// load the link in place.
				@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
					return shouldOverrideUrlLoading(view, request.getUrl().toString());
				}

				@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return true;
				}
			});

		final GestureDetector detector = new GestureDetector(this,
															 new GestureDetector.SimpleOnGestureListener() {
				@Override public boolean onSingleTapConfirmed(MotionEvent e) {
					if (handleHitResult(null)) {
						showWebMenu();
						return true;
					}
					return super.onSingleTapConfirmed(e);
				}

				@Override public void onLongPress(MotionEvent e) {
					if (handleHitResult(null)) {
						showWebMenu();
						super.onLongPress(e);
					}
				}

				@Override public boolean onDoubleTap(MotionEvent e) {

					if (handleHitResult(null)) {
						showWebMenu();
						return true;
					}
					return super.onDoubleTap(e);
				}
			});
		// Returns the detector's result; when it is false the WebView still gets the event for
		// scrolling and link handling.
		webView.setOnTouchListener(new View.OnTouchListener() {
				@Override public boolean onTouch(View v, MotionEvent event) {
					return detector.onTouchEvent(event);
				}
			});

		webView.loadUrl(defaultUrl);
	}

	/**
	 * Checks, in order: an image search link whose rurl parameter holds an http URL, then a
	 * data:image URI, then an IMAGE_TYPE hit, then a png/jpg/jpeg file extension. Any other
	 * extension is checked by ImageUrlChecker on a new thread, and false is returned. The method
	 * returns true only when it starts loading an image itself.
	 */
	private boolean handleHitResult(WebView.HitTestResult hr) {
		if (hr == null) hr = webView.getHitTestResult();
		String imageUrl = hr.getExtra();

		if (imageUrl == null) return false;
		if (imageUrl.startsWith("https://www.bing.com/")) {
			String param = "rurl";
			Uri uri = Uri.parse(imageUrl);
			String callbackUrl = uri.getQueryParameter(param);

			if (callbackUrl != null && callbackUrl.startsWith("http")) {
				loadUrlImage(callbackUrl);
				return true;
			}
		}

		if (imageUrl.startsWith("data:image/")) {
			loadUrlImage(imageUrl);
			return true;
		}

		if (hr.getType() == WebView.HitTestResult.IMAGE_TYPE) {
			loadUrlImage(imageUrl);
			return true;
		}

		String fileExt = MimeTypeMap.getFileExtensionFromUrl(imageUrl);

		if (!fileExt.isEmpty()) {
			boolean isPicture = "png|jpg|jpeg".contains(fileExt.toLowerCase(Locale.ROOT));

			if (isPicture) {
				loadUrlImage(imageUrl);
				return true;

			} else {

				new Thread(new ImageUrlChecker(this, imageUrl)).start();
			}
		}

		return false;
	}

	/**
	 * A long press on an image or image link also loads it, and closes the web screen when an
	 * image was found.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		WebView.HitTestResult hr = webView.getHitTestResult();

		if (hr == null || hr.getExtra() == null) return;
		int type = hr.getType();

		if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
			if (handleHitResult(hr)) {

				showWebMenu();
			}
		}
	}

	/**
	 * Goes back in the web history, or leaves the web screen when there is no history.
	 */
	public void imgBackClicked(View v) {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			showWebMenu();
		}
	}

	public void imgRefreshClicked(View v) {
		webView.reload();
	}

	/**
	 * pendingSlot remembers which user slot the chosen image will fill in savePickedPhoto. The
	 * camera option is left out without a camera feature. Icons are screenMinSize / (n + 1) wide,
	 * so 3 icons on 1080 px are 270 px each. Cancelling reopens the photo picker.
	 */
	void showPhotoSourceDialog(int id) {
		pendingSlot = id;

		int[] res = new int[] { R.drawable.gallery, R.drawable.camera, R.drawable.inet };
		int[] resNoCamera = new int[] { R.drawable.gallery, R.drawable.inet };
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) res = resNoCamera;

		GridView grid = new GridView(this);
		grid.setNumColumns(res.length);
		grid.setAdapter(new IconAdapter(this, res, screenMinSize / (res.length + 1), 0));
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(grid);

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override public void onCancel(DialogInterface dialog) {
					showPhotoPicker();
				}
			});

		final AlertDialog dialog = builder.create();
		dialog.show();

		int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		grid.setPadding(padding, padding, padding, padding);

		final int[] finalRes = res;
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override public void onItemClick(AdapterView< ? > parent, View view, int position,
					long itemId) {
					switch (finalRes[position]) {
						case R.drawable.camera:
							openCamera();
							break;
						case R.drawable.gallery:
							openGallery();
							break;

						case R.drawable.inet:
							openWebSearch();
							break;
					}

					dialog.dismiss();
				}
			});
	}

	/**
	 * Saves two scaled copies of the cropped file: one bounded by the short screen side and a
	 * thumbnail bounded by a sixth of it. Nothing is stored unless both succeed. The current game
	 * is saved before SELECTED_PHOTO switches to the new slot and the photo is loaded.
	 */
	void savePickedPhoto(String file) {

		String originalKey = photoKeyPrefix + pendingSlot;
		String originalFile = saveScaledCopy(file, originalKey, screenMinSize, screenMinSize);

		String thumbKey = thumbKeyPrefix + pendingSlot;
		String thumbFile = saveScaledCopy(file, thumbKey,

										  screenMinSize / 6, screenMinSize / 6);

		if (originalFile.equals("") || thumbFile.equals("")) {
			showBrokenToast();
		} else {

			saveString(photoKeyPrefix + pendingSlot, originalFile);
			saveString(thumbKeyPrefix + pendingSlot, thumbFile);
			saveState();
			saveInt("SELECTED_PHOTO", pendingSlot);
			loadPhoto(originalFile, cols);
		}
	}

	/**
	 * A saved string starts with Y when a game was in play and N otherwise; Board parses the rest.
	 * An empty string reloads the current photo. Any parse or load exception falls back to bundled
	 * photo 0.
	 */
	boolean restoreSaved(String saved) {
		if (saved.equals("")) {
			return loadPhoto(null, cols);
		} else {
			try {
				playing = saved.startsWith("Y");
				refreshMenu();
				Board restoredBoard = new Board(saved.substring(1));
				return loadBoardFrom(currentPhotoPath(), restoredBoard.getCols(), restoredBoard);
			} catch (Exception e) {
				return loadPhoto("#0", cols);
			}
		}
	}

	/**
	 * Restricts the intent to the Play Store app; if no activity can take it, the failure is
	 * ignored.
	 */
	public void openStore(String url) {

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setPackage("com.android.vending");
			context.startActivity(intent);
		} catch (Exception e) { }
	}

	/**
	 * A width or height of 0 or less leaves that dimension as it is. The view must already have
	 * layout params, which it gets from inflation or from being added to a parent.
	 */
	@Override
	void attachBanner(View view, int width, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (width > 0) params.width = width;
		if (height > 0) params.height = height;
		view.setLayoutParams(params);
	}

	private class ResourceImageGetter implements Html.ImageGetter {

		/**
		 * Maps an img tag's src to the drawable with that name and gives it its intrinsic size. An
		 * unknown name gives id 0, for which getDrawable throws Resources.NotFoundException.
		 */
		@Override
		public Drawable getDrawable(String source) {

			int id;
			id = getResources().getIdentifier(source, "drawable", getPackageName());
			Drawable d = getResources().getDrawable(id);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	}

	/**
	 * onActivityResult matches this code to recognise the crop result.
	 */
	private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
	Activity context = this;

	private void showProUpgrade() {

		new AlertDialog.Builder(this)
		.setIcon(R.drawable.ic_launcher)
		.setTitle("PRO Upgrade")
		.setMessage("Upgrade to the Pro version to enjoy an ad-free experience.")
		.setPositiveButton("UPGRADE PRO", new DialogInterface.OnClickListener() {

				@Override public void onClick(DialogInterface dialog, int id) {
					launchPurchaseFlow();
				}
			}
					   )
		.setNegativeButton("CANCEL", null).show();
	}

	private void shareApp() {
		try {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
			i.setType("text/plain");
			startActivity(Intent.createChooser(i, "Share via..."));
		} catch (Exception e) { }
	}

	private int getPlayedCount() {
		return prefs.getInt(playedCountKey, 0);
	}
	private String playedCountKey = "PLAYED_COUNT";

	/**
	 * The logo is 80% of the short side wide, in a 528:309 ratio, so 1080 gives 864 × 505. The
	 * cancel and exit buttons are an eighth of the short side high. adHelper exists only for
	 * non-Pro users, who are the only ones onBackPressed sends here.
	 */
	private void showExitDialog() {

		final View view = View.inflate(context, R.layout.exit_dialog, null);

		final ImageView logo = (ImageView)view.findViewById(R.id.imgExitLogo);
		ImageView cancel = (ImageView)view.findViewById(R.id.imgExitCancel);
		ImageView exit = (ImageView)view.findViewById(R.id.imgExit);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = Math.min(metrics.widthPixels, metrics.heightPixels) * 8 / 10;
		int height = width * 309 / 528;
		attachBanner(logo, width, height);
		int size = Math.min(metrics.widthPixels, metrics.heightPixels) / 8;
		attachBanner(cancel, 0, size);
		attachBanner(exit, 0, size);

		synchronized (adHelper) { // refresh may be assigning the banner on its own thread
			if (adHelper.getBitmap() != null) {
				logo.setImageBitmap(adHelper.getBitmap());
			} else {
				logo.setImageResource(adHelper.getIconRes());
			}
		}

		final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();

		logo.setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View v) {
					dialog.dismiss();
					openStore(adHelper.getStoreUrl());
					finish();
				}
			});
		view.findViewById(R.id.imgExitCancel).setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View v) {
					dialog.dismiss();
				}
			});
		view.findViewById(R.id.imgExit).setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override public void onShow(DialogInterface di) {
					// The logo is resized from the dialog's real width: a 960 px view gives 30 px
					// margins and a 900 × 526 logo.
					int width = view.getWidth();
					int margins = width / 32;
					width -= margins * 2;
					int height = width * 309 / 528;
					attachBanner(logo, width, height);
					((LinearLayout)logo.getParent()).setPadding(margins, margins, margins, margins);
				}
			});
		dialog.show();
	}

	private Point getScreenSize() {
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	/**
	 * Hides the web layer and rebuilds the main menu, which setupWebMenu had replaced in the same
	 * grid.
	 */
	private void showWebMenu() {
		hideView(R.id.layoutWebView);
		refreshMenu();
	}

	private void showWebScreen() {
		showView(R.id.layoutWebView);
		setupWebMenu();
	}

	/**
	 * Static and shared by all methods; onCreate sets it before anything reads it.
	 */
	static SharedPreferences prefs;

	/**
	 * minPieceSize is the smallest cell side in pixels allowed by computeLevels. minImageSize is
	 * the smallest side a web image may have.
	 */
	final int minPieceSize = 24, maxCells = 100;
	final int minImageSize = 48;
	private GameView gameView;

	/**
	 * Sizes are raw pixels, not sp.
	 */
	static void setTextSizeOf(View v, int size) {
		if (v instanceof TextView) ((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		else if (v instanceof Button) ((Button)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		else if (v instanceof EditText) ((EditText)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		else if (v instanceof AutoCompleteTextView)
			((AutoCompleteTextView)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		else if (v instanceof CheckBox)
			((CheckBox)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	private void showToast(String message) {
		Toast toast = Toast.makeText(getApplicationContext(), message,
									 Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * createTempFile adds a unique part to the name, so two calls in the same millisecond still
	 * get different files.
	 */
	private File createImageFile() throws IOException {
		File storageDir = new File(context.getFilesDir(), "pictures");
		storageDir.mkdir();
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File image = File.createTempFile(imageFileName, ".jpg", storageDir);
		return image;
	}

	int pendingSlot = -1; // library slot chosen for the image about to be picked (camera/gallery/web)
	Uri pendingUri = null;          // staging URI backing a pending camera photo
	/**
	 * Bundled photos use their index as id, user photos the slots 100 .. 100 + photoCount - 1
	 * (photoCount is the number of bundled photos); any other stored value falls back to 0.
	 */
	private int getSelectedPhotoId() {

		int selected = prefs.getInt("SELECTED_PHOTO", 0);
		if (selected >= 0 && selected < photoResIds.length) return selected; // bundled slot
		if (selected >= 100 && selected < photoCount + 100) return selected; // user slot
		return 0;
	}

	/**
	 * Builds thumbnailsSize + 1 entries with the page-switch item last. On page 0, "#" precedes a
	 * thumbnail's drawable resource id, not a photo index as in decodeFile. On page 1 each entry
	 * is a thumbnail path, or a "#" placeholder for an empty slot. Both pages give the same length
	 * only while photoCount equals the number of thumbnails.
	 */
	String[] buildPhotoList() {
		int page = prefs.getInt("PAGE", 0);
		int size = thumbResIds.length + 1;

		String[] list = new String[size];
		if (page == 0) {
			// bundled photos
			for (int i = 0; i < thumbResIds.length; i++) list[i] = "#" + thumbResIds[i];
			list[size - 1] = "#2131165388";

		} else {
			// user photos in slots 100 and up
			for (int i = 0; i < photoCount; i++)
				list[i] =
					prefs.getString(thumbKeyPrefix + (i + 100), "#2131165345");
			list[size - 1] = "#2131165390";
		}
		return list;
	}

	/**
	 * These helpers use commit, which writes synchronously, so a following read sees the new
	 * value.
	 */
	void saveInt( String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	void saveString( String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	void saveBoolean( String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	/**
	 * Flips PAGE between 0 (bundled photos) and 1 (user slots) and refreshes the grid.
	 */
	private void togglePhotoPage(GridView grid) {

		int page = prefs.getInt("PAGE", 0);
		page = (page == 0) ? 1 : 0;
		saveInt("PAGE", page);
		refreshPhotoGrid(grid, null);
	}

	/**
	 * With null items the list is rebuilt and pushed into the adapter. Long-pressing on page 1
	 * opens the delete dialog for slot position + 100. Entries starting with "#", meaning empty
	 * slots and the switch item, are ignored. Page 0 has no long-press action.
	 */
	private void refreshPhotoGrid(GridView grid, String[] items) {

		int page = prefs.getInt("PAGE", 0);
		String[] list = (items == null) ? buildPhotoList() : items;
		if (items == null) ((ThumbnailAdapter)grid.getAdapter()).setItems(list);

		if (page == 1) {
			grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override public boolean onItemLongClick(AdapterView< ? > parent, View view, int position,
						long id) {
					if (!list[position].startsWith("#")) showPhotoOptions(position + 100, grid);
					return true;
				}
			});

		} else grid.setOnItemLongClickListener(null);
	}

	/**
	 * Moves the user photos in slots 100 .. 100 + count - 1 down so that they occupy consecutive
	 * slots from 100 on, keeping the selected photo selected.
	 */
	private void compactPhotoSlots(int count) {

		List< String> thumbs = new ArrayList< String>();
		List< String> photos = new ArrayList< String>();
		SharedPreferences.Editor editor = prefs.edit();
		int selectedId = getSelectedPhotoId(); // the id currently selected (a slot or a built-in)
		int targetIndex = 100, newSelection = -1;

		for (int i = 0; i < count; i++) {
			int key = i + 100;
			String photoKey = "pic_" + key;
			String thumbKey = "thm_" + key;
			String photo = prefs.getString(photoKey, "");
			String thumb = prefs.getString(thumbKey, "");

			// Empty slots are skipped without advancing targetIndex, so filled slots 100, 102 and
			// 103 become 100, 101 and 102.
			if (photo.isEmpty()) continue;

			// Reads come from prefs and writes go to the editor, so moved values are never read
			// back in this loop, and since targetIndex never passes key, removing the old key
			// never deletes a value just moved. Example: slot 100 empty and slot 101 holding the
			// selected photo moves it to 100 and sets SELECTED_PHOTO to 100.
			if (key != targetIndex) {

				if (selectedId == key) newSelection = targetIndex; // this slot holds the selected photo
				editor.putString("pic_" + targetIndex, photo);
				editor.putString("thm_" + targetIndex, thumb);
				editor.remove(photoKey).remove(thumbKey);
			}

			targetIndex++;
		}

		if (newSelection != -1) editor.putInt("SELECTED_PHOTO", newSelection);
		editor.commit();
	}

	/**
	 * Level list of the open level dialog and the index of the current choice; the arrows, swipes
	 * and apply button share them.
	 */
	ArrayList levels;
	int levelIndex;

	/**
	 * Draws the whole group into one bitmap at the group's position and pulses it. The real pieces
	 * are hidden while it plays and shown again at the end; the overlay is cleared 100 ms later.
	 */
	private void showPieceHint(final int index) {

		final Bitmap bmp = renderPieceBitmap(index); // render piece

		int x = board.getGroupX(index);
		int y = board.getGroupY(index);

		tempImage.clearAnimation();
		tempImage.setImageBitmap(bmp);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tempImage.getLayoutParams();
		params.leftMargin = x;
		params.topMargin = y;
		tempImage.setLayoutParams(params);

		final Animation anim = AnimationUtils.loadAnimation(context, R.anim.pulse_piece);
		anim.setAnimationListener(new Animation.AnimationListener() {

				@Override public void onAnimationEnd(Animation animation) {
					gameView.clearHiddenIds();

					tempImage.postDelayed(new Runnable() {
							@Override public void run() {
								tempImage.setImageBitmap(null);
								tempImage.setVisibility(View.GONE);
							}
						}, 100);
				}

				@Override public void onAnimationRepeat(Animation animation) { }

				@Override public void onAnimationStart(Animation animation) {
					// hide the group's pieces while the hint plays
					int groupId = board.getPiece(index).getGroup();
					ArrayList< Integer> congruentPieces = board.piecesInGroup(groupId);
					gameView.setHiddenIds(congruentPieces);
				}
			});

		tempImage.setVisibility(ImageView.VISIBLE);
		tempImage.startAnimation(anim);
	}

	/**
	 * Shows the puzzle picture behind the pieces at the size of the cell grid, held at 35%
	 * opacity, only while playing with PREVIEW_ON set.
	 */
	private void updatePreview() {

		if (playing && prefs.getBoolean("PREVIEW_ON", false)) {
			setViewSizeAndText(previewView, cellWidth * cols, cellHeight * rows, 0);
			previewView.setImageBitmap(boardBitmap);
			previewView.setNumColumns(cols);
			previewView.setNumRows(rows);
			previewView.setCellSize(cellWidth, cellHeight);
			previewView.invalidate();
			previewView.setVisibility(View.VISIBLE);
			previewView.startAnimation(previewAnim);
		} else hidePreview();
	}

	/**
	 * Columns run from 4 to screenMinSize / 24. Each uses square cells of imgWidth / cols, skips
	 * layouts under 3 rows, and raises rows and then cols until the cell count is a multiple of 4.
	 * For an 800 × 600 image and cols = 7: cells of 114, rows 5, then 6, then cols 8, giving 12
	 * pieces, and the loop continues at 9. A cell size of 0 throws, and the levels found so far
	 * are returned.
	 */
	private ArrayList< LevelOption> computeLevels(Bitmap bitmap) {

		final int minHPieceCount = 3; // images with fewer rows than this are skipped
		final int maxPieceCount = isPro ? 200: 100;
		ArrayList< LevelOption> levels = new ArrayList< LevelOption>();

		try {

			int imgWidth = bitmap.getWidth(), imgHeight = bitmap.getHeight();
			int maxCols = screenMinSize / minPieceSize;

			for (int cols = minHPieceCount + 1; cols <= maxCols; cols++) {

				int pieceWH = imgWidth / (cols);
				int rows = (imgHeight / pieceWH);

				if (rows < minHPieceCount) continue; // next pass

				if (rows == minHPieceCount) rows++;

				// the cell count must be a multiple of 4
				if ((rows * cols) % 4 != 0 && isOdd(rows)) rows += 1;
				if ((rows * cols) % 4 != 0) cols += 1;

				int pieceWidth = boardWidth / cols;
				int pieceHeight = boardHeight / rows;

				// A level is kept only when its cells, spread over the whole board, are at least
				// minPieceSize on each side and the piece count is between 4 and the Pro or free
				// limit.
				if ((pieceWidth >= minPieceSize) && (pieceHeight >= minPieceSize)) {
					int pieceCount = rows * cols / 4;
					if (pieceCount >= 4 && pieceCount <= maxPieceCount) {
						levels.add(new LevelOption(rows, cols, pieceCount));
						if (pieceCount > maxPieceCount) break;
					}
				}
			}

		} catch (Exception e) { }
		return levels;
	}

	/**
	 * A selection start of -1, meaning no cursor, is treated as 0. The cursor ends up after the
	 * pasted text.
	 */
	public void pasteAtCursor(EditText edittext, String paste) {
		String textFirst = edittext.getText().toString();
		int start = Math.max(edittext.getSelectionStart(), 0);
		StringBuilder result = new StringBuilder(textFirst);
		result.insert(start, paste);
		edittext.setText(result.toString());
		edittext.setSelection(start + paste.length());
	}

	private void showUrlDialog(boolean search) {

		View view = View.inflate(context, R.layout.edit_dialog, null);

		final EditText url = (EditText)view.findViewById(R.id.etUrl);
		ImageView cancelButton = (ImageView)view.findViewById(R.id.btnClose);
		ImageView delButton = (ImageView)view.findViewById(R.id.btnDel);
		ImageView pasteButton = (ImageView)view.findViewById(R.id.btnPaste);
		ImageView goButton = (ImageView)view.findViewById(R.id.btnSearch);

		goButton.setImageResource(search ? R.drawable.red_search : R.drawable.green_done);

		padViews(cancelButton, delButton, pasteButton, goButton);

		int padding = screenMinSize / 32;
		url.setPadding(padding, padding, padding, padding);
		if (!search) {
			url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		}

		url.setHint(search ? getString(R.string.search_hint) : "http://...");

		final AlertDialog dialog = new AlertDialog.Builder(context)
									   .setTitle(search ? R.string.enter_search_term
												 : R.string.enter_web_url).setView(view)
									   .setCancelable(false)
									   .show();

		View.OnClickListener listener = new View.OnClickListener() {

			@Override public void onClick(View v) {

				switch (v.getId()) {

					case R.id.btnClose:
						dialog.dismiss();
						break;
					case R.id.btnDel:
						url.setText("");
						break;
					case R.id.btnPaste:
						try {
							ClipboardManager clipboard = (ClipboardManager)getSystemService(
								CLIPBOARD_SERVICE);

							if (clipboard.hasPrimaryClip()) {
								String code = clipboard.getPrimaryClip()
												   .getItemAt(0).coerceToText(context)
												   .toString();
								if (!code.isEmpty()) pasteAtCursor(url, code);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case R.id.btnSearch:
						String term = url.getText().toString().trim();

						if (!term.isEmpty()) {
							String urlString = "";
							if (search) {
								urlString = searchUrlPrefix + Uri.encode(term);
							} else {
								urlString = term;
								urlString = urlString.replace(" ", "");
								if (!urlString.toLowerCase().startsWith("http"))
									urlString = "http://" + urlString;
								if (!urlString.contains(".")) urlString += ".com";
							}
							webView.loadUrl(urlString);
						}
						dialog.dismiss();
						break;
				}

			}
		};

		cancelButton.setOnClickListener(listener);
		delButton.setOnClickListener(listener);
		pasteButton.setOnClickListener(listener);
		goButton.setOnClickListener(listener);
	}

	/**
	 * Generates a new board off the UI thread, unless keepBoard asks to reuse the current one,
	 * then shows it solved through startBoard(true). It relies on rows and cols having been set by
	 * prepareBoard before execute. Cancelling restores the saved game, or else bundled photo 0.
	 */
	private class PhotoLoadTask extends AsyncTask< Void, Void, Void> {

		@Override protected void onPreExecute() {
			loading = true;
			touchGuard.setVisibility(View.VISIBLE);
			progressDialog = new SpinnerDialog(MainActivity.this);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override public void onCancel(DialogInterface dialog) {
						loading = false;
						PhotoLoadTask.this.cancel(true);
					}
				});
			progressDialog.show();
			super.onPreExecute();
		}

		@Override protected Void doInBackground(Void... params) {

			if (!keepBoard) {
				board = new Board(rows, cols);
				board.generate(); // new puzzle
			}

			return null;
		}

		@Override protected void onPostExecute(Void result) {

			try {
				if (isFinishing()) return;
				dismissProgress();
			} catch (Exception e) { }

			loading = false;
			touchGuard.setVisibility(View.GONE);
			startBoard(true);
			super.onPostExecute(result);
		}

		@Override protected void onCancelled() {
			loading = false;
			touchGuard.setVisibility(View.GONE);
			String saved = prefs.getString("SAVED", "");
			if (!restoreSaved(saved)) loadPhoto("#0", 4);
			super.onCancelled();
		}
	}

	/**
	 * First decodes only the bounds to choose a sample size, then decodes in RGB_565, which halves
	 * memory compared with ARGB_8888. Any failure returns null.
	 */
	Bitmap decodeSampledBitmap(String photo, int width, int height) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(photo, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = calculateSampleSize(options, width, height);
			options.inPurgeable = true;
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			return BitmapFactory.decodeFile(photo, options);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Uses the smaller of the two rounded ratios. A 4000 × 3000 image for a 1080 × 1080 target
	 * gives 3 and 4, so 3; BitmapFactory rounds this down to a power of two, so the decode is 2000
	 * × 1500.
	 */
	public static int calculateSampleSize(BitmapFactory.Options options, int boardWidth, int boardHeight) {
		final int imageHeight = options.outHeight;
		final int imageWidth = options.outWidth;
		int inSampleSize = 1;

		if (imageHeight > boardHeight || imageWidth > boardWidth) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float)imageHeight / (float)boardHeight);
			final int widthRatio = Math.round((float)imageWidth / (float)boardWidth);
			// Choose the smallest ratio as inSampleSize value
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	/**
	 * mutate gives this view its own drawable state, so the repeat tile mode does not change other
	 * users of the same resource.
	 */
	public static void setTiledBackground(View background, int resId) {
		background.setBackgroundResource(resId);
		Drawable d = background.getBackground();
		if (d != null && d instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable)d;
			bd.mutate();
			bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	/**
	 * Puts the given drawables below the text of the dialog's buttons.
	 * 
	 * @param dialog - alert dialog to change.
	 * @param positiveResId - positive button drawable resource Id.
	 * @param negativeResId - negative button drawable resource Id.
	 * @param neutralResId - neutral button drawable resource Id.
	 */
	private void tintDialogButtons(AlertDialog dialog, int positiveResId, int negativeResId,
								   int neutralResId) {
		// The buttons exist only once the dialog is shown, so callers pass dialogs that have
		// already been shown. A resource id of 0 leaves that button unchanged.
		if (positiveResId > 0) {
			Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			b.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, positiveResId);
		}

		if (negativeResId > 0) {
			Button b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			b.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, negativeResId);
		}

		if (neutralResId > 0) {
			Button b = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			b.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, neutralResId);
		}
	}

	/**
	 * Sets the size and text size of the given view.
	 * 
	 * @param width - width, ignored if not positive
	 * @param height - height, ignored if not positive
	 * @param fontSize - text size of any TextView/subclasses, ignored if not positive
	 */
	void setViewSizeAndText(View view, int width, int height, int fontSize) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (width > 0) params.width = width;
		if (height > 0) params.height = height;
		view.setLayoutParams(params);
		if (fontSize > 0) setTextSizeOf(view, fontSize);
	}

	void clearMarkedCells(int[][] cellMap) {

		for (int i = 0; i < cellMap.length; i++)

			for (int j = 0; j < cellMap[i].length; j++) {

				if (cellMap[i][j] == -2) cellMap[i][j] = -1;
			}
	}

	/**
	 * Only cells holding a piece id (0 or more) spread marks. Existing -2 cells do not spread
	 * further.
	 */
	void markAdjacentCells(int[][] cellMap) {
		for (int i = 0; i < cellMap.length; i++) {
			for (int j = 0; j < cellMap[i].length; j++) {
				if (cellMap[i][j] >= 0) {
					markCell(cellMap, i - 1, j - 1);
					markCell(cellMap, i - 1, j);
					markCell(cellMap, i - 1, j + 1);
					markCell(cellMap, i, j - 1);
					markCell(cellMap, i, j + 1);
					markCell(cellMap, i + 1, j - 1);
					markCell(cellMap, i + 1, j);
					markCell(cellMap, i + 1, j + 1);
				}
			}
		}
	}

	/**
	 * Uses row 0's length for every row, which holds because cellMap is rectangular.
	 */
	void markCell(int[][] cellMap, int i, int j) {
		if (i >= 0 && i < cellMap.length && j >= 0 && j < cellMap[0].length)
			if (cellMap[i][j] == -1) cellMap[i][j] = -2; // cell is free, mark it
	}

	void setSizeAll(int width, int height, int fontSize, View... views) {

		for (View v : views)
			setViewSizeAndText(v, width, height, fontSize);
	}

	/**
	 * The bitmap covers the group's extent in cells. Each member's current view bitmap is drawn at
	 * its row and column offset within the group.
	 */
	public Bitmap renderPieceBitmap(int index) {

		int groupId = board.getPiece(index).getGroup();
		ArrayList< Integer> groupIds = board.piecesInGroup(groupId);
		int[] gs = board.groupExtent(groupId);
		int rows = gs[0], cols = gs[1];
		int bmpWidth = cols * cellWidth, bmpHeight = rows * cellHeight;
		Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setAntiAlias(true);

		for (int i = 0; i < groupIds.size(); i++) {
			int pieceId = groupIds.get(i);
			Piece piece = board.getPiece(pieceId);
			AdDisplay view = gameView.getPieceViewAt(pieceId);
			Bitmap image = view.getBitmap();
			int top = board.getTopOffset(pieceId);
			int left = board.getLeftOffset(pieceId);
			canvas.drawBitmap(image, left * cellWidth, top * cellHeight, paint);
		}

		return bmp;
	}

	/**
	 * When not playing, resumeIfReady sets playing and calls back in here, which then runs
	 * BoardBuildTask. This way the first tap on the solved picture scatters it. If the board is
	 * not ready, nothing happens.
	 */
	void startSolve() {

		if(!playing)
		{
			resumeIfReady();
			return;
		}

		new BoardBuildTask().execute();
	}

	private void hidePreview() {
		previewView.clearAnimation();
		previewView.setImageBitmap(null);
		previewView.setVisibility(View.GONE);
	}

	private void toggleBooleanPref(String key, boolean defValue) {
		saveBoolean(key, !prefs.getBoolean(key, defValue));
	}

	/**
	 * The board counts as ready once it has pieces and startBoard has created one view for each.
	 */
	void resumeIfReady() {

		if (board != null && board.getPieceCount() > 0
				// Is board initialized ?
				&& board.getPieceCount() == gameView.getPieceViews().size()) {
			updatePieceLayouts();
			playing = true;
			startSolve();
		}
	}

	/**
	 * Bundled selections give "#" plus the index. User slots give their stored path, or "#0" if
	 * the slot is empty.
	 */
	String currentPhotoPath() {
		int selectedId = getSelectedPhotoId();
		if (selectedId < photoResIds.length) return "#" + selectedId;
		return prefs.getString("pic_" + selectedId, "#0");
	}

	/**
	 * After more than two wins it returns null. Otherwise it steps through the bundled photos and
	 * then the filled user slots, wrapping around, and saves the new selection; the last user
	 * photo leads back to "#0". If the current path is not in the list, it is returned unchanged.
	 */
	String nextPhoto() {

		int winCount = prefs.getInt("WIN_COUNT", 0);

		if (winCount > 2) return null;

		ArrayList< String> files = new ArrayList< String>();
		ArrayList< Integer> slots = new ArrayList< Integer>();

		// gather bundled sources
		for (int i = 0; i < photoResIds.length; i++) {
			files.add("#" + i);
			slots.add(i); // the slot value that selects this entry
		}

		// gather user slots
		for (int i = 100; i < photoCount + 100; i++) {
			String fileName = prefs.getString("pic_" + i, "");
			if (fileName.equals("")) continue;
			files.add(fileName);
			slots.add(i);
		}

		String path = currentPhotoPath();
		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).equals(path)) {
				int next = (i + 1) % files.size();
				saveInt("SELECTED_PHOTO", slots.get(next));
				return files.get(next);
			}
		}
		return path;
	}

	private void dismissBoardDialog() {
		if (loadingDialog != null) {
			if (loadingDialog.isShowing()) {

				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}

	/**
	 * A null board throws, and SAVED becomes empty, which the restore paths treat as no saved
	 * game.
	 */
	void saveState() {
		try {
			saveString("SAVED", (playing ? "Y" : "N") + board.toString());
		} catch (Exception e) {
			saveString("SAVED", "");
		}
	}

	/**
	 * Size is the larger of a tenth of the short side and 48 dp; 1080 px at density 3 gives
	 * max(108, 144) = 144, with a margin of max(11, 6) = 11. Text views get only the height and a
	 * text size of 72.
	 */
	private void padViews(View... views) {
		int size = Math.max(screenMinSize / 10, (int)(48 * density)),
			margin = Math.max(screenMinSize / 96, (int)(2 * density));
		setSizeAll(size, size, 0, views);

		for (View v : views) {
			boolean isText = (v instanceof TextView);
			setViewSizeAndText(v, isText ? 0 : size, size, isText ? size / 2 : 0);
			if (!isText) v.setPadding(margin, margin, margin, margin);
		}
	}

	/**
	 * levels must not be empty, because get(levelIndex) is read unconditionally. The arrows are
	 * hidden at either end of the list.
	 */
	void updateLevelPreview(TextView txtInfo, GridImageView preview, View prev, View next) {
		LevelOption level = ( LevelOption)levels.get(levelIndex);
		preview.setNumColumns(level.cols);
		preview.setNumRows(level.rows);
		preview.invalidate();
		txtInfo.setText("" + level.pieceCount);
		prev.setVisibility((levelIndex > 0) ? View.VISIBLE : View.INVISIBLE);
		next.setVisibility((levelIndex < levels.size() - 1) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Levels are computed from the current boardBitmap. The first one with at least the current
	 * column count is preselected. Apply reloads the current photo at the chosen columns and sets
	 * USED_LEVEL_MENU, which stops the automatic column raise after wins. Swiping left or up goes
	 * to the next level; other directions go to the previous one.
	 */
	void showLevelDialog() {
		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.level_dialog,
																		null);
		final TextView txtInfo = (TextView)layout.findViewById(R.id.txtLevelMessage);
		final GridImageView preview = (GridImageView)layout.findViewById(R.id.gimgView);
		final View prev = layout.findViewById(R.id.prevLevel);
		final View next = layout.findViewById(R.id.nextLevel);

		levels = computeLevels(boardBitmap);
		levelIndex = 0;
		// pick nearest level
		for (int i = 0; i < levels.size(); i++) {
			if (((LevelOption)levels.get(i)).cols >= cols) {
				levelIndex = i;
				break;
			}
		}

		preview.setImageBitmap(boardBitmap);
		updateLevelPreview(txtInfo, preview, prev, next);
		prev.setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View v) {
					if (levelIndex > 0) {
						levelIndex--;
						updateLevelPreview(txtInfo, preview, prev, next);
					}
				}
			});

		next.setOnClickListener(new View.OnClickListener() {

				@Override public void onClick(View v) {
					if (levelIndex < levels.size() - 1) {
						levelIndex++;
						updateLevelPreview(txtInfo, preview, prev, next);
					}

				}
			});

		final AlertDialog dialog = new AlertDialog.Builder(this)
										   .setView(layout)
										   .setPositiveButton(" ", new DialogInterface.OnClickListener() {

				@Override public void onClick(DialogInterface dialog, int id) {
					saveBoolean("USED_LEVEL_MENU", true);
					loadPhoto(null, ((LevelOption)levels.get(levelIndex)).cols);
				}

			})
										   .setNeutralButton(" ", null)
										   .show();

		preview.setClickable(true);
		final SwipeTouchListener listener = new SwipeTouchListener(this) {

			@Override
			public void onSwipe(SwipeDirection direction) {
				super.onSwipe(direction);
				if (direction == SwipeDirection.LEFT || direction == SwipeDirection.UP) {

					if (levelIndex < levels.size() - 1) {
						levelIndex++;
						updateLevelPreview(txtInfo, preview, prev, next);
					}

				} else {
					if (levelIndex > 0) {
						levelIndex--;
						updateLevelPreview(txtInfo, preview, prev, next);
					}
				} }
		};
		preview.setOnTouchListener(new View.OnTouchListener() {

				@Override public boolean onTouch(View v, MotionEvent event) {
					// Returns false so the preview's own click handling still receives the events
					// after the swipe detector.
					listener.onTouch(preview, event);
					return false;
				}
			});

		tintDialogButtons(dialog, R.drawable.apply, 0, R.drawable.close);
		// The preview fits in half the short side with the picture's ratio: 800 × 600 at 540 wide
		// gives 405 high. A taller picture is limited to 540 high instead.
		int width = MainActivity.screenMinSize / 2;
		int bmpWidth = boardBitmap.getWidth();
		int bmpHeight = boardBitmap.getHeight();
		int height = width * bmpHeight / bmpWidth;

		if (height > MainActivity.screenMinSize / 2) {
			height = MainActivity.screenMinSize / 2;
			width = height * bmpWidth / bmpHeight;
		}

		setViewSizeAndText(preview, width, height, 0);
		// draw the grid over the preview
		preview.enableGrid();
	}

	/**
	 * Nulled after recycling so nothing draws a recycled bitmap.
	 */
	void recycleBoardBitmap() {
		try {

			if (boardBitmap != null) {
				boardBitmap.recycle();
				boardBitmap = null;
			}
		} catch (Exception e) { }
	}

	private int getZoom() {
		return prefs.getInt("ZOOM", 70);
	}

	/**
	 * Compacts the slots first; on the first run of v5 it scans 20 slots, from 100 to 119. Swiping
	 * anywhere on the grid switches pages. A bundled item or a filled slot is loaded and followed
	 * by the level dialog, and an empty slot asks for a source. The dialog closes after any tap
	 * except the page switch.
	 */
	private void showPhotoPicker() {

		compactPhotoSlots(firstRunV5 ? 20 : photoCount); // move down if any free slots available

		LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.photo_dialog,
																		null);
		final GridView grid = (GridView)layout.findViewById(R.id.gridLibrary);
		grid.setNumColumns(4);

		String[] photos = buildPhotoList();
		int imgSize = screenMinSize / 5;
		// 1080 px gives 216 px thumbnails and (216 / 24) × 2 = 18 px of padding.
		int margin = (imgSize / 24) * 2;
		layout.setPadding(margin, margin, margin, margin);

		grid.setAdapter(new ThumbnailAdapter(this, photos, imgSize));

		refreshPhotoGrid(grid, photos);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		final AlertDialog dialog = builder.create();
		dialog.show();

		final SwipeTouchListener listener = new SwipeTouchListener(this) {

			@Override
			public void onSwipe(SwipeDirection direction) {
				togglePhotoPage(grid);
			}
		};

		grid.setOnTouchListener(new View.OnTouchListener() {

				@Override public boolean onTouch(View v, MotionEvent event) {
					listener.onTouch(grid, event);
					return false;
				}
			});

		// The page-switch item is the last one, at position photoResIds.length, so this relies on
		// thumbResIds and photoResIds having the same length.
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {

				// last item switches the page
				if (position == photoResIds.length) {
					togglePhotoPage(grid);
					return;

				} else if (prefs.getInt("PAGE", 0) == 0) { // bundled source chosen
					// Bundled photos use their grid position as the selected id, matching their
					// index in photoResIds.
					saveInt("SELECTED_PHOTO", position);
					loadPhoto("#" + position, cols);
					showLevelDialog(); // ask player for difficulty level

				} else {

					// Page 1 position p is user slot 100 + p.
					int slot = position + 100;
					String photo = prefs.getString("pic_" + slot, "");

					if (photo.equals("")) showPhotoSourceDialog(slot); // empty -> prompt user
					else {
						saveInt("SELECTED_PHOTO", slot);
						loadPhoto(photo, cols);
						showLevelDialog(); // ask player for difficulty level
					} }
				dialog.dismiss();
			}
		});
	}

	private void showBrokenToast() {
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.broken);
		Toast toast = new Toast(this);
		toast.setView(imageView);
		toast.show();
	}

	/**
	 * Opens the crop screen with guidelines; its result is handled in onActivityResult under
	 * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
	 */
	private void startCrop(Uri uri) {
		CropImage.activity(uri)
		.setGuidelines(CropImageView.Guidelines.ON)
		.g(true)
		.f(0).setDoneIcon(R.drawable.done).setDoneTitle(null).start(this);
	}

	boolean loadPhoto(String path, int cols) { return loadBoardFrom(path, cols, null); }

	/**
	 * Loads a puzzle from a photo.
	 * @param path "#" and the index of a bundled photo, or a file path
	 * @param cols Desired number of columns
	 * @param inputBoard saved board to restore, or null for a new puzzle
	 * @return false if the photo could not be loaded.
	 */
	boolean loadBoardFrom(String path, int cols, Board inputBoard) {

		// For a new puzzle SAVED is emptied, then saveState writes the outgoing board. During a
		// zoom, resumeAfterLoad keeps whether play was running. A zoom reload uses startBoard
		// directly, a new puzzle uses PhotoLoadTask, and a restored board replaces the board and
		// keeps its saved positions.
		refreshMenu();
		if (inputBoard == null) saveString("SAVED", "");

		saveState(); // save state before switching puzzle
		if (keepBoard) resumeAfterLoad = playing;
		if (!prepareBoard(path, cols, inputBoard)) return false;
		if (inputBoard == null) { // not from saved state
			if (keepBoard) startBoard(false);
			else new PhotoLoadTask().execute();
		} else {
			board = inputBoard; // start with this state
			startBoard(false); // now
		}

		return true;
	}

	final void loadUrlImage(String rawUrl) {
		if (rawUrl != null) loadImageFromUri(Uri.parse(rawUrl));
	}

	/**
	 * Rebuilds every piece view from the board. With autoSolve, which a zoom reload always forces,
	 * pieces go to their solved cells, those become their origins, and the picture is centred.
	 * Play then stays off until the next touch scatters it. A board of fewer than 4 pieces is
	 * reloaded with one more column.
	 */
	void startBoard(boolean autoSolve) {
		int x, y;
		Piece piece;
		AdDisplay view;

		if (keepBoard) autoSolve = true; // user changed zoom

		if (autoSolve) {
			playing = false;
			refreshMenu();
		}

		tempImage.setVisibility(View.GONE);
		gameView.clearPieces();
		int pieceCount = board.getPieceCount();

		if (pieceCount < 4) {
			// won't play
			loadPhoto(currentPhotoPath(), cols + 1);
			return;
		}

		for (int i = 0; i < pieceCount; i++) {
			piece = board.getPiece(i);

			if (autoSolve) {
				// The solved position (column × cellWidth, row × cellHeight) also becomes the
				// piece's origin, which isSolved compares against.
				x = piece.getLeft() * cellWidth;
				y = piece.getTop() * cellHeight;
				piece.setOriginX(x);
				piece.setOriginY(y);
				piece.setPosition(x, y);
			}

			view = new AdDisplay(context);
			view.setHost(piece);
			int type = piece.getType();
			if (pieceBitmaps[type] == null)
				pieceBitmaps[type] = BitmapFactory.decodeResource(getResources(), pieceDrawableIds[type]);
			// The piece's bitmap is cut from boardBitmap using the cached shape for its type.
			Bitmap bmp = piece.render(boardBitmap, rows, cols,
									  pieceBitmaps[piece.getType()]);
			view.setBitmap(bmp);
			view.setIndex(i);

			if (autoSolve) view.setMarginX(8);
			gameView.addPieceView(view);
		}

		updatePieceLayouts();

		if (autoSolve) {

			int imageWidth = boardBitmap.getWidth(), imageHeight = boardBitmap.getHeight();
			int dx = 0, dy = 0;
			// center image in view

			dx = (boardWidth - imageWidth) / 2;
			// Centres the solved picture: a 1080 px board and a 756 px image give dx = 162.
			dy = (boardHeight - imageHeight) / 2;

			setViewSizeAndText(previewView, imageWidth, imageHeight, 0);
			Piece reference;

			for (int i = 0; i < board.getPieceCount(); i++) {
				reference = board.getPiece(i);
				reference.setPosition(reference.getX() + dx, reference.getY() + dy);
			}

			updatePieceLayouts();
		}

		if (autoSolve) {
			playing = false;
			refreshMenu();
		}

		keepBoard = false;
		// After a zoom made during play, the board is scattered again at once.
		if (resumeAfterLoad) {
			resumeAfterLoad = false;
			startSolve();
		}

		saveState(); // save starting board
		gameView.setOnTouchListener(boardTouchListener);

		refreshMenu();
	}

	void vibrate(int ms) {
		if (vibrator != null) vibrator.vibrate(ms);
	}
	Board board;
	private long lastEventTime;

	/**
	 * Decodes the photo. For a new puzzle it takes the first level with at least the requested
	 * columns, or the hardest one, and needs 10 source pixels per cell; a saved board keeps its
	 * own size. Cells are the zoomed picture size divided by rows and cols. boardBitmap is scaled
	 * to exactly that grid, so every cell has the same size.
	 */
	boolean prepareBoard(String path, int cols, Board inputBoard) {

		if (path == null || path.equals("")) path = currentPhoto;
		Bitmap bmp = decodeFile(path);

		if (bmp == null) {
			showBrokenToast();
			return false;
		}

		int sz = screenMinSize / 36, pixelsPerPiece;
		sz = Math.min(sz, 16);
		int requiredCols, requiredRows;

		if (inputBoard == null) { // not from saved state

			int imgWidth = bmp.getWidth(), imgHeight = bmp.getHeight();
			pixelsPerPiece = 10;
			ArrayList levels = computeLevels(bmp);
			if (levels.isEmpty()) { // too narrow or too flat for any level
				showBrokenToast();
				return false;
			}
			int levelIndex = levels.size() - 1; // default to harder level

			for (int i = 0; i < levels.size(); i++) {

				if (((LevelOption)levels.get(i)).cols >= cols) {
					levelIndex = i;
					break;
				}
			}

			requiredRows = ((LevelOption)levels.get(levelIndex)).rows;
			requiredCols = ((LevelOption)levels.get(levelIndex)).cols;

			if ((imgWidth < requiredCols * pixelsPerPiece)
			|| (imgHeight < requiredRows * pixelsPerPiece)) {

				showBrokenToast();
				return false;
			}

		} else { // saved state has these properties

			requiredCols = inputBoard.getCols();
			requiredRows = inputBoard.getRows();
		}

		this.rows = requiredRows;

		if (requiredCols != this.cols) saveInt("COLS", requiredCols);

		this.cols = requiredCols;
		currentPhoto = path;
		this.zoomPercent = getZoom();

		// For a 1080 × 1500 board at 70%, the box is 756 × 1050. An 800 × 600 image gives 756 ×
		// 567, so 6 columns of 126 px and 4 rows of 141 px.
		int[] ps = calcPieceSize(bmp, boardWidth * zoomPercent / 100,
								 boardHeight * zoomPercent / 100);

		cellWidth = ps[0] / this.cols;
		cellHeight = ps[1] / this.rows;
		// Joins snap within a quarter cell, but never within less than stickTolerance.
		snapX = Math.max(cellWidth / 4, stickTolerance);
		snapY = Math.max(cellHeight / 4, stickTolerance);
		int dx = 0, dy = 0;

		// Centres the preview on whole cells: (1080 / 126 - 6) × 0.5 rounds to 1, so the left
		// margin is 126. (1500 / 141 - 4) × 0.5 = 3 gives a top margin of 423.
		dx = (int)Math.round((boardWidth / cellWidth - this.cols) * 0.5);

		dy = (int)Math.round((boardHeight / cellHeight - this.rows) * 0.5);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)previewView.getLayoutParams();
		params.leftMargin = dx * cellWidth;
		params.topMargin = dy * cellHeight;
		previewView.setLayoutParams(params);

		recycleBoardBitmap();
		boardBitmap = Bitmap.createScaledBitmap(bmp, this.cols * cellWidth, this.rows * cellHeight,
												false);

		return true;
	}

	/**
	 * While not playing, any touch only tries to start play. Drag offsets use raw screen
	 * coordinates, which do not change as the view moves; the hit test uses view coordinates. Up
	 * joins groups within the snap distance and checks for a win. Move drags the whole group
	 * inside the clamped range.
	 */
	View.OnTouchListener boardTouchListener = new View.OnTouchListener() {

		@Override public boolean onTouch(View v, MotionEvent event) {

			if (!playing) {

				resumeIfReady();

				return true;
			}
			int x = (int)event.getRawX(), y = (int)event.getRawY();
			int index;

			switch (event.getAction() & (MotionEvent.ACTION_MASK)) {

				case MotionEvent.ACTION_DOWN: {
					index = gameView.pieceIndexAt((int)event.getX(), (int)event.getY(),
												  cellWidth, cellHeight);
					if (index == -1) {
						dragIndex = -1;
						return true;
					}

					dragIndex = index;
					int groupX = board.getXOffset(dragIndex);
					int groupY = board.getYOffset(dragIndex);
					int[] size = board.groupSize(dragIndex);
					dragMinX = groupX;
					dragMinY = groupY;
					// drag area the size of canvas
					dragMaxX = gameView.getWidth() - (size[1] * cellWidth - groupX);
					// The upper bound is the view size minus the group's extent past the touched
					// piece. A 1080 px view and a 2-cell group of 126 px with offset 126 give
					// dragMaxX = 954.
					dragMaxY = gameView.getHeight() - (size[0] * cellHeight - groupY);
					RelativeLayout.LayoutParams params = ((AdDisplay)gameView.pieceViews.get(dragIndex)).getParams();
					dragOffsetX = x - params.leftMargin; // store cursor offset within the piece
					dragOffsetY = y - params.topMargin;

					highlightPiece(dragIndex);
					gameView.invalidate();
					break;
				}

				case MotionEvent.ACTION_UP: {
					index = dragIndex;

					if (index == -1) return true;
					dragIndex = -1;

					int before = board.countGroups();
					board.joinGroups(snapX, snapY);
					// align groups to grid
					resetBoard();
					int after = board.countGroups();

					// A drop in the group count means a join happened, which triggers vibration, a
					// hint and the win check.
					if (after < before) {
						vibrate(100);
						showPieceHint(index);
						if (isSolved()) { // done puzzle !

							playing = false;
							refreshMenu();
							hidePreview();
							saveString("SAVED", "");

							// Setting a click listener makes touchGuard clickable, so it swallows
							// taps during the win animation.
							touchGuard.setOnClickListener(new View.OnClickListener() {

									@Override public void onClick(View v) {
									}

								});

							touchGuard.setVisibility(View.VISIBLE);

							// The count is stored before the animation. After it ends, fewer than
							// 3 wins load the next photo; otherwise the current photo is reloaded,
							// the picker opens and an interstitial is shown.
							final int winCount = prefs.getInt("WIN_COUNT", 0) + 1;
							saveInt("WIN_COUNT", winCount);

							final Animation anim = AnimationUtils.loadAnimation(context,
								R.anim.pulse);

							anim.setAnimationListener(new Animation.AnimationListener() {

								@Override public void onAnimationStart(Animation animation) { }

								@Override public void onAnimationRepeat(Animation animation) { }

								@Override public void onAnimationEnd(Animation animation) {

									touchGuard.setVisibility(View.GONE);
									if (winCount < 3) {
										loadPhoto(nextPhoto(), cols);
									} else {
										loadPhoto(currentPhotoPath(), cols);
										showPhotoPicker();
										showInterstitial();
									} }

							});

							// Until the level menu has been used, the second win at 4 columns
							// raises cols to 6, and the fourth win at 6 raises it to 8.
							if (!prefs.getBoolean("USED_LEVEL_MENU", false)) {

								if (winCount == 2 && cols == 4) cols = 6;
								else if (winCount == 4 && cols == 6) cols = 8;
							}

							new Handler().postDelayed(new Runnable() {
									@Override public void run() {
										gameView.clearPieces();
										Piece piece = new Piece(1000, 3, 0, 0);
										// Draws the whole picture on a 2 × 2 grid with the border
										// shape and places it at piece 0's position for the pulse
										// animation.
										Bitmap bmp = piece.render(boardBitmap, 2, 2, borderBitmap);
										tempImage.setImageBitmap(bmp); // whole picture

										int groupX = board.getPiece(0).getX();
										int groupY = board.getPiece(0).getY();
										RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tempImage.getLayoutParams();
										params.leftMargin = groupX;
										params.topMargin = groupY;
										tempImage.setLayoutParams(params);
										tempImage.setVisibility(View.VISIBLE);
										tempImage.startAnimation(anim);
									}
								}, 1000);
						}

					}
					break;
				}

				case MotionEvent.ACTION_MOVE: {
					index = dragIndex;

					if (index == -1) return true;

					// drag within bounds
					RelativeLayout.LayoutParams params = gameView.getPieceViewAt(index)
																 .getParams();
					// Clamps the new position to the drag range: dragMinX = 0 and x2 = -30 give 0.
					int x2 = x - dragOffsetX, y2 = y - dragOffsetY;
					x2 = x2 < dragMinX ? dragMinX : x2;

					x2 = x2 > dragMaxX ? dragMaxX : x2;
					y2 = y2 < dragMinY ? dragMinY : y2;

					y2 = y2 > dragMaxY ? dragMaxY : y2;

					int diffX = x2 - params.leftMargin;
					int diffY = y2 - params.topMargin;
					params.leftMargin = x2;
					params.topMargin = y2;

					gameView.getPieceViewAt(index).setParams(params);

					Piece piece = board.getPiece(index);
					piece.setPosition(x2, y2);

					// The touched piece has already been moved, so moveGroup shifts the rest of
					// its group by the same delta.
					board.moveGroup(index, diffX, diffY);
					updatePieceLayouts();
					break;
				}
			}

			return true;
		}

	};

	/**
	 * Compares positions relative to piece 0, so the solved picture may sit anywhere. If piece 0's
	 * origin (0, 0) is at (200, 300), then dX = -200, and a piece whose origin is (126, 0) must be
	 * at (326, 300).
	 */
	protected boolean isSolved() {

		Piece refPiece = board.getPiece(0);
		int x = refPiece.getX(), y = refPiece.getY();
		int originX = refPiece.getOriginX(), originY = refPiece.getOriginY();
		int dX = originX - x, dY = originY - y;

		for (int i = 1; i < board.getPieceCount(); i++) {
			refPiece = board.getPiece(i);
			if ((refPiece.getOriginX() != refPiece.getX() + dX)
					|| (refPiece.getOriginY() != refPiece.getY() + dY)) return false;
		}
		return true;
	}

	void resetBoard() {
		// The groups are aligned in the model before the views are synced, the state is saved and
		// the menu is rebuilt.
		board.alignGroups();
		updatePieceLayouts();
		saveState();
		refreshMenu(); // needs new state
	}

	/**
	 * Ungrouped pieces have group -1 and are raised alone; grouped pieces raise their whole group.
	 */
	void highlightPiece(int index) {
		int groupId = board.getPiece(index).getGroup();

		if (groupId == -1) gameView.bringPieceToFront(index);
		else gameView.bringGroupToFront(groupId);
	}

	// "#" and an index load a bundled photo, anything else is a file path
	Bitmap decodeFile(String fileName) {
		// A bad index or a non-numeric tail throws, and null is returned; prepareBoard reports
		// that with the broken toast.
		try {
			if (fileName.startsWith("#")) {
				int index = Integer.parseInt(fileName.substring(1));
				return BitmapFactory.decodeResource(getResources(), photoResIds[index]);
			}
			return BitmapFactory.decodeFile(fileName);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Saves a scaled, orientation-corrected JPEG copy of the given file in the app's
	 * "pictris" folder.
	 * @param file source file path
	 * @param destFName start of the copy's name, which a unique part and ".jpg" follow
	 * @param width requested width
	 * @param height requested height
	 * @return path of the copy, or "" on failure.
	 */
	String saveScaledCopy(String file, String destFName, int width, int height) {

		// The copy is sampled by calculateSampleSize, so it is near, not exactly, width × height.
		Bitmap bmp = decodeSampledBitmap(file, width, height);

		if (bmp == null) return "";

		// correct for camera orientation
		bmp = ExifRotator.correctOrientation(file, bmp);

		try {
			File dir = new File(getFilesDir(), folderName);
			dir.mkdir();

			// The file is named after the key plus a unique part, e.g. "pic_101_123.jpg", since
			// compactPhotoSlots moves a slot's key but not its file.
			File dst = File.createTempFile(destFName + "_", ".jpg", dir);
			FileOutputStream out = new FileOutputStream(dst);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
				out.flush();
			} finally {
				out.close();
			}

			return dst.getAbsolutePath();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Creates an empty file in files/pictures and wraps it in a FileProvider URI under the package
	 * name plus ".fileprovider". Write permission is granted to every activity that handles image
	 * capture, so whichever camera app runs can fill the file. Returns null if any step fails.
	 */
	private static Uri createCameraUri(Context context) {
		File capturePath = new File(context.getFilesDir(), "pictures");
		capturePath.mkdir();
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
		File capture = new File(capturePath, timeStamp + ".jpg");
		try {
			capture.createNewFile();
			capture.deleteOnExit();
			Uri capturedImage = FileProvider.getUriForFile(context,
										context.getPackageName() + ".fileprovider", capture);

			Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImage);
			String packageName = context.getPackageName();
			captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			List< ResolveInfo> resInfoList = context.getPackageManager()
													.queryIntentActivities(captureIntent,
										PackageManager.MATCH_DEFAULT_ONLY);

			for (ResolveInfo resolveInfo : resInfoList) {
				String cameraPackage = resolveInfo.activityInfo.packageName;
				context.grantUriPermission(cameraPackage, capturedImage,
										   Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}

			context.grantUriPermission(packageName, capturedImage,
									   Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			return capturedImage;
		} catch (Exception e) {
			return null;
		}
	}

}
