/*
 * Stand-in for AndroidX's standard activity-result contracts. PickVisualMedia: the input is a
 * PickVisualMediaRequest, the result the picked image's Uri, or null when the pick was cancelled;
 * ImageOnly is the images-only media type. TakePicture: the input is the Uri the camera writes
 * into, the result whether the camera answered OK.
 */
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.PickVisualMediaRequest;

public class ActivityResultContracts {
	public static class PickVisualMedia extends ActivityResultContract<PickVisualMediaRequest, Uri> {
		public static class VisualMediaType {
			final String mimeType;

			VisualMediaType(String mimeType) {
				this.mimeType = mimeType;
			}
		}

		public static final class ImageOnly extends VisualMediaType {
			public static final ImageOnly INSTANCE = new ImageOnly();

			private ImageOnly() {
				super("image/*");
			}
		}

		@Override
		public Intent createIntent(Context context, PickVisualMediaRequest input) {
			// This stub sends a plain ACTION_PICK intent, whereas AndroidX opens the system photo
			// picker where the device has one.
			return new Intent(Intent.ACTION_PICK).setType(input.getMediaType().mimeType);
		}

		@Override
		public Uri parseResult(int resultCode, Intent data) {
			return (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
		}
	}

	public static class TakePicture extends ActivityResultContract<Uri, Boolean> {
		@Override
		public Intent createIntent(Context context, Uri input) {
			return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, input)
					.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}

		@Override
		public Boolean parseResult(int resultCode, Intent data) {
			return Boolean.valueOf(resultCode == Activity.RESULT_OK);
		}
	}
}
