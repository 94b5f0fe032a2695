/*
 * Replacement for the crop screen's entry point (the maker's own cropping library, written here from
 * the game's calls): a(uri) builds the request, whose h(activity) starts CropImageActivity for
 * result 203; b(data) reads the answer.
 */
package com.meldatia.lib.panacrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class d_2 {
	public static final int REQUEST_CODE = 203;
	static final String SOURCE = "panacrop.SOURCE", GUIDELINES = "panacrop.GUIDELINES",
			SHADE = "panacrop.SHADE", INSET = "panacrop.INSET", ICON = "panacrop.ICON",
			TITLE = "panacrop.TITLE", RESULT = "panacrop.RESULT";

	public static a_2 a(Uri source) {
		return new a_2(source);
	}

	public static CropImageView.b_2 b(Intent data) {
		return new CropImageView.b_2(data == null ? null : (Uri)data.getParcelableExtra(RESULT));
	}

	/** The request: options travel as extras of the crop screen's intent. */
	public static class a_2 {
		private final Intent intent = new Intent();

		a_2(Uri source) {
			intent.putExtra(SOURCE, source);
		}

		/** Guidelines over the crop frame. */
		public a_2 e(CropImageView.d_2 guidelines) {
			intent.putExtra(GUIDELINES, guidelines.name());
			return this;
		}

		/** Shades the image outside the crop frame. */
		public a_2 g(boolean shade) {
			intent.putExtra(SHADE, shade);
			return this;
		}

		/** The crop frame starts inset by this percentage of the image on each side. */
		public a_2 f(int insetPercent) {
			intent.putExtra(INSET, insetPercent);
			return this;
		}

		/** The done control's icon. */
		public a_2 c(int iconRes) {
			intent.putExtra(ICON, iconRes);
			return this;
		}

		/** The done control's title; null shows the icon alone. */
		public a_2 d(CharSequence title) {
			intent.putExtra(TITLE, title);
			return this;
		}

		public void h(Activity activity) {
			intent.setClass(activity, CropImageActivity.class);
			activity.startActivityForResult(intent, REQUEST_CODE);
		}
	}
}
