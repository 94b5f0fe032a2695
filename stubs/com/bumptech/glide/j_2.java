/*
 * Stand-in for Glide's bitmap request: l() (as bitmap), g0(model), I(size), c0(target). The model
 * is a t1.h_2 URL sent with its headers, or a Uri: http(s), data: (base64 or not), content or
 * file. It is read and decoded off the main thread, scaled down to fit within size keeping its
 * aspect, and handed to the target's e(bitmap, null) on the main thread; a failure hands nothing.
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

import t1.h_2;

public class j_2 {
	private final Context context;
	private Object model;
	private int size = Integer.MAX_VALUE;

	j_2(Context context) {
		this.context = context.getApplicationContext();
	}

	public j_2 l() {
		return this;
	}

	public j_2 g0(Object model) {
		this.model = model;
		return this;
	}

	public j_2 I(int size) {
		this.size = size;
		return this;
	}

	public void c0(final f2.a_2 target) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					byte[] bytes = read();
					final Bitmap bitmap = fitWithin(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
					if (bitmap != null) main.post(new Runnable() {
						@Override
						public void run() {
							target.e(bitmap, null);
						}
					});
				} catch (Exception ignored) {
				}
			}
		}.start();
	}

	private byte[] read() throws Exception {
		if (model instanceof h_2) {
			h_2 url = (h_2)model;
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
		if (longest <= size) return bitmap;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int)((long)bitmap.getWidth() * size / longest)),
				Math.max(1, (int)((long)bitmap.getHeight() * size / longest)), true);
	}
}
