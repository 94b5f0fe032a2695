/*
 * Stand-in for AndroidX's pick-visual-media contract: the input is an f_2 request, the result the
 * picked image's Uri, or null when the pick was cancelled. c_2.a is the images-only media type.
 */
package c;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.f_2;

public class d_2 extends Contract {
	public static class c_2 {
		public static final c_2 a = new c_2("image/*");
		public final String mimeType;

		c_2(String mimeType) {
			this.mimeType = mimeType;
		}
	}

	@Override
	public Intent createIntent(Context context, Object input) {
		return new Intent(Intent.ACTION_PICK).setType(((f_2)input).getMimeType());
	}

	@Override
	public Object parseResult(int resultCode, Intent data) {
		return (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
	}
}
