/*
 * Replacement for the crop screen: shows the image of the request's content or file Uri in a
 * CropImageView above the done control; done writes the framed part as a JPEG into the cache
 * dir and answers RESULT_OK with its file: Uri, Back cancels.
 */
package com.meldatia.lib.panacrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CropImageActivity extends Activity {
	private CropImageView cropView;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		try {
			InputStream in = getContentResolver().openInputStream((Uri)intent.getParcelableExtra(CropImage.SOURCE));
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			bitmap = null;
		}
		if (bitmap == null) {
			finish();
			return;
		}
		cropView = new CropImageView(this);
		cropView.guidelines = intent.hasExtra(CropImage.GUIDELINES);
		cropView.shade = intent.getBooleanExtra(CropImage.SHADE, false);
		cropView.setImage(bitmap, intent.getIntExtra(CropImage.INSET, 0));

		Button done = new Button(this);
		done.setCompoundDrawablesWithIntrinsicBounds(intent.getIntExtra(CropImage.ICON, 0), 0, 0, 0);
		done.setText(intent.getCharSequenceExtra(CropImage.TITLE));
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCrop();
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(done, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	void saveCrop() {
		Rect rect = cropView.getCropRect();
		Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
		try {
			File file = File.createTempFile("cropped", ".jpg", getCacheDir());
			FileOutputStream out = new FileOutputStream(file);
			cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
			setResult(RESULT_OK, new Intent().putExtra(CropImage.RESULT, Uri.fromFile(file)));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
