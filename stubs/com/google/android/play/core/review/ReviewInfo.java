/*
 * Stand-in for the in-app review info.
 */
package com.google.android.play.core.review;

public class ReviewInfo {
}
