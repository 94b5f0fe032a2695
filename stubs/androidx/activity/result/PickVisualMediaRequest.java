/*
 * Stand-in for AndroidX's pick-visual-media request; its Builder takes the media type with
 * setMediaType(type) and builds with build().
 */
package androidx.activity.result;

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;

public class PickVisualMediaRequest {
	private final PickVisualMedia.VisualMediaType mediaType;

	PickVisualMediaRequest(PickVisualMedia.VisualMediaType mediaType) {
		this.mediaType = mediaType;
	}

	public PickVisualMedia.VisualMediaType getMediaType() {
		return mediaType;
	}

	public static class Builder {
		/**
		 * Defaults to images only in this stub, whereas AndroidX's builder defaults to images and
		 * video.
		 */
		private PickVisualMedia.VisualMediaType mediaType = PickVisualMedia.ImageOnly.INSTANCE;

		public Builder setMediaType(PickVisualMedia.VisualMediaType type) {
			mediaType = type;
			return this;
		}

		public PickVisualMediaRequest build() {
			return new PickVisualMediaRequest(mediaType);
		}
	}
}
