/*
 * Stand-in for AndroidX's activity-result contract: the intent a launch starts, and how its answer
 * is read.
 */
package c;

import android.content.Context;
import android.content.Intent;

public abstract class Contract {
	public abstract Intent createIntent(Context context, Object input);

	public abstract Object parseResult(int resultCode, Intent data);
}
