/*
 * Stand-in for Glide's request manager: asBitmap() starts a bitmap request.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;

public class RequestManager {
	private final Context context;

	RequestManager(Context context) {
		this.context = context;
	}

	public RequestBuilder<Bitmap> asBitmap() {
		return new RequestBuilder<Bitmap>(context);
	}
}
