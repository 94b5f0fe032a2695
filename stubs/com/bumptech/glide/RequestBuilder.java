/*
 * Stand-in for Glide's bitmap request: load(model), override(size), into(target). The model is a
 * GlideUrl sent with its headers, or a Uri: http(s), data: (base64 or not), content or file. It
 * is read and decoded off the main thread, scaled down to fit within size keeping its aspect, and
 * handed to the target's onResourceReady(bitmap, null) on the main thread; a failure hands
 * nothing. RequestManager.asBitmap() makes the only requests, so TranscodeType is Bitmap.
 */
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.target.CustomTarget;

public class RequestBuilder<TranscodeType> {
	private final Context context;
	private Object model;
	private int size = Integer.MAX_VALUE;

	RequestBuilder(Context context) {
		this.context = context.getApplicationContext();
	}

	public RequestBuilder<TranscodeType> load(Object model) {
		this.model = model;
		return this;
	}

	public RequestBuilder<TranscodeType> override(int size) {
		this.size = size;
		return this;
	}

	@SuppressWarnings("unchecked")
	public void into(final CustomTarget<TranscodeType> target) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				// Any failure is swallowed here, so the target hears nothing, whereas Glide calls
				// the target's onLoadFailed.
				try {
					// Nothing is cached in this stub, so every request reads and decodes the
					// source again.
					byte[] bytes = read();
					final Bitmap bitmap = fitWithin(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
					if (bitmap != null) main.post(new Runnable() {
						@Override
						public void run() {
							target.onResourceReady((TranscodeType)bitmap, null);
						}
					});
				} catch (Exception ignored) {
				}
			}
		}.start();
	}

	private byte[] read() throws Exception {
		if (model instanceof GlideUrl) {
			GlideUrl url = (GlideUrl)model;
			return readUrl(url.url, url.headers.headers);
		}
		Uri uri = (Uri)model;
		String scheme = String.valueOf(uri.getScheme());
		if (scheme.equals("http") || scheme.equals("https"))
			return readUrl(uri.toString(), null);
		if (scheme.equals("data")) {
			String text = uri.toString();
			int comma = text.indexOf(',');
			String payload = text.substring(comma + 1);
			return text.substring(0, comma).endsWith(";base64")
					? Base64.decode(payload, Base64.DEFAULT)
					: URLDecoder.decode(payload, "UTF-8").getBytes("ISO-8859-1");
		}
		return readAll(context.getContentResolver().openInputStream(uri));
	}

	private static byte[] readUrl(String url, Map<String, String> headers) throws Exception {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		if (headers != null)
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		try {
			return readAll(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) > 0; )
			out.write(buffer, 0, count);
		in.close();
		return out.toByteArray();
	}

	private Bitmap fitWithin(Bitmap bitmap) {
		if (bitmap == null) return null;
		int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		// Fits the image inside size here, whereas Glide's default downsampling keeps it at least
		// that large on both sides.
		if (longest <= size) return bitmap;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int)((long)bitmap.getWidth() * size / longest)),
				Math.max(1, (int)((long)bitmap.getHeight() * size / longest)), true);
	}
}
