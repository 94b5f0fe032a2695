/*
 * Stand-in for Glide's transition; this loader shows no transition and passes null.
 */
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
