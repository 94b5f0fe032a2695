/*
 * Replacement for the crop screen's entry point (the maker's own cropping library, written here from
 * the game's calls): activity(uri) builds the request, whose start(activity) starts
 * CropImageActivity for result 203; getActivityResult(data) reads the answer.
 */
package com.meldatia.lib.panacrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class CropImage {
	public static final int REQUEST_CODE = 203;
	static final String SOURCE = "panacrop.SOURCE", GUIDELINES = "panacrop.GUIDELINES",
			SHADE = "panacrop.SHADE", INSET = "panacrop.INSET", ICON = "panacrop.ICON",
			TITLE = "panacrop.TITLE", RESULT = "panacrop.RESULT";

	public static ActivityBuilder activity(Uri source) {
		return new ActivityBuilder(source);
	}

	public static CropImageView.CropResult getActivityResult(Intent data) {
		return new CropImageView.CropResult(data == null ? null : (Uri)data.getParcelableExtra(RESULT));
	}

	/** The request: options travel as extras of the crop screen's intent. */
	public static class ActivityBuilder {
		private final Intent intent = new Intent();

		ActivityBuilder(Uri source) {
			intent.putExtra(SOURCE, source);
		}

		/** Guidelines over the crop frame. */
		public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
			intent.putExtra(GUIDELINES, guidelines.name());
			return this;
		}

		/** Shades the image outside the crop frame. */
		public ActivityBuilder g(boolean shade) {
			intent.putExtra(SHADE, shade);
			return this;
		}

		/** The crop frame starts inset by this percentage of the image on each side. */
		public ActivityBuilder f(int insetPercent) {
			intent.putExtra(INSET, insetPercent);
			return this;
		}

		/** The done control's icon. */
		public ActivityBuilder setDoneIcon(int iconRes) {
			intent.putExtra(ICON, iconRes);
			return this;
		}

		/** The done control's title; null shows the icon alone. */
		public ActivityBuilder setDoneTitle(CharSequence title) {
			intent.putExtra(TITLE, title);
			return this;
		}

		public void start(Activity activity) {
			intent.setClass(activity, CropImageActivity.class);
			activity.startActivityForResult(intent, REQUEST_CODE);
		}
	}
}
