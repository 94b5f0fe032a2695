/*
 * Replacement for the crop screen's view: the image fitted into the view with a crop frame that a
 * drag inside moves and a drag at a corner resizes, always within the image; guidelines split
 * the frame in thirds.
 */
package com.meldatia.lib.panacrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
	public enum Guidelines { ON }

	/** The crop result: getUri() is the cropped JPEG as a file: Uri. */
	public static class CropResult {
		private final Uri uri;

		CropResult(Uri uri) {
			this.uri = uri;
		}

		public Uri getUri() {
			return uri;
		}
	}

	private static final int MOVE = 4, NONE = -1;
	private final Paint framePaint = new Paint(), shadePaint = new Paint();
	private Bitmap bitmap;
	private final RectF crop = new RectF(); // in image pixels
	boolean guidelines, shade;
	private int mode = NONE;
	private float lastX, lastY;

	public CropImageView(Context context) {
		super(context);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.WHITE);
		framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		shadePaint.setColor(0x99000000);
	}

	void setImage(Bitmap bitmap, int insetPercent) {
		this.bitmap = bitmap;
		float dx = bitmap.getWidth() * insetPercent / 100f, dy = bitmap.getHeight() * insetPercent / 100f;
		crop.set(dx, dy, bitmap.getWidth() - dx, bitmap.getHeight() - dy);
		invalidate();
	}

	Rect getCropRect() {
		Rect rect = new Rect();
		crop.round(rect);
		return rect;
	}

	private float scale() {
		return Math.min((float)getWidth() / bitmap.getWidth(), (float)getHeight() / bitmap.getHeight());
	}

	private float left() {
		return (getWidth() - bitmap.getWidth() * scale()) / 2;
	}

	private float top() {
		return (getHeight() - bitmap.getHeight() * scale()) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap == null) return;
		float s = scale(), x = left(), y = top();
		RectF image = new RectF(x, y, x + bitmap.getWidth() * s, y + bitmap.getHeight() * s);
		RectF frame = new RectF(x + crop.left * s, y + crop.top * s, x + crop.right * s, y + crop.bottom * s);
		canvas.drawBitmap(bitmap, null, image, null);
		if (shade) {
			canvas.drawRect(image.left, image.top, image.right, frame.top, shadePaint);
			canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, shadePaint);
			canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, shadePaint);
			canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, shadePaint);
		}
		canvas.drawRect(frame, framePaint);
		if (guidelines) {
			for (int i = 1; i < 3; i++) {
				float gx = frame.left + frame.width() * i / 3, gy = frame.top + frame.height() * i / 3;
				canvas.drawLine(gx, frame.top, gx, frame.bottom, framePaint);
				canvas.drawLine(frame.left, gy, frame.right, gy, framePaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) return false;
		float s = scale(), x = (event.getX() - left()) / s, y = (event.getY() - top()) / s;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mode = NONE;
				float reach = 24 * getResources().getDisplayMetrics().density / s;
				float[][] corners = { { crop.left, crop.top }, { crop.right, crop.top },
						{ crop.left, crop.bottom }, { crop.right, crop.bottom } };
				for (int i = 0; i < 4 && mode == NONE; i++)
					if (Math.abs(x - corners[i][0]) <= reach && Math.abs(y - corners[i][1]) <= reach) mode = i;
				if (mode == NONE && crop.contains(x, y)) mode = MOVE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == MOVE) {
					float dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, x - lastX));
					float dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, y - lastY));
					crop.offset(dx, dy);
				} else if (mode != NONE) {
					float min = Math.min(16, Math.min(bitmap.getWidth(), bitmap.getHeight()));
					x = Math.max(0, Math.min(bitmap.getWidth(), x));
					y = Math.max(0, Math.min(bitmap.getHeight(), y));
					if (mode % 2 == 0) crop.left = Math.min(x, crop.right - min);
					else crop.right = Math.max(x, crop.left + min);
					if (mode < 2) crop.top = Math.min(y, crop.bottom - min);
					else crop.bottom = Math.max(y, crop.top + min);
				}
				invalidate();
				break;
			default:
				mode = NONE;
		}
		lastX = x;
		lastY = y;
		return mode != NONE;
	}
}
