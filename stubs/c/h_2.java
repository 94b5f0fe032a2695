/*
 * Stand-in for AndroidX's take-picture contract: the input is the Uri the camera writes into, the
 * result whether the camera answered OK.
 */
package c;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class h_2 extends Contract {
	@Override
	public Intent createIntent(Context context, Object input) {
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, (Uri)input)
				.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	@Override
	public Object parseResult(int resultCode, Intent data) {
		return Boolean.valueOf(resultCode == Activity.RESULT_OK);
	}
}
