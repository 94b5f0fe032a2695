/*
 * Stand-in for AndroidX's pick-visual-media request; its builder a_2 takes the media type with
 * b(type) and builds with a().
 */
package androidx.activity.result;

public class f_2 {
	final c.d_2.c_2 mediaType;

	f_2(c.d_2.c_2 mediaType) {
		this.mediaType = mediaType;
	}

	public String getMimeType() {
		return mediaType.mimeType;
	}

	public static class a_2 {
		private c.d_2.c_2 mediaType = c.d_2.c_2.a;

		public a_2 b(c.d_2.c_2 type) {
			mediaType = type;
			return this;
		}

		public f_2 a() {
			return new f_2(mediaType);
		}
	}
}
