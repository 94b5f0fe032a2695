/*
 * Stand-in for Glide's custom target: onResourceReady(resource, transition) gets the loaded
 * bitmap on the main thread; onLoadCleared(placeholder) is the clear call.
 */
package com.bumptech.glide.request.target;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.transition.Transition;

public abstract class CustomTarget<Z> {
	public abstract void onResourceReady(Z resource, Transition<? super Z> transition);

	public abstract void onLoadCleared(Drawable placeholder);
}
