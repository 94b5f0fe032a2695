/*
 * Stand-in for Glide's custom target: e(resource, transition) gets the loaded bitmap on the main
 * thread; i(placeholder) is the clear call.
 */
package f2;

import android.graphics.drawable.Drawable;

public abstract class a_2 {
	public abstract void e(Object resource, g2.b_2 transition);

	public abstract void i(Drawable placeholder);
}
