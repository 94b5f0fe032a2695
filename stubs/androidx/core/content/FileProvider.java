/*
 * Stand-in for AndroidX's FileProvider, serving the app's files dir as declared in
 * res/xml/file_paths (files-path "files"): getUriForFile(context, authority, file) gives
 * content://authority/files/<path below the files dir>, and the provider opens such a Uri for
 * reading and writing.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
	private static final String ROOT_NAME = "files";

	public static Uri getUriForFile(Context context, String authority, File file) {
		try {
			String root = context.getFilesDir().getCanonicalPath();
			String path = file.getCanonicalPath();
			if (!path.startsWith(root + "/"))
				throw new IllegalArgumentException("Not below the files dir: " + file);
			return new Uri.Builder().scheme("content").authority(authority)
					.path(ROOT_NAME + path.substring(root.length())).build();
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private File fileOf(Uri uri) throws FileNotFoundException {
		String path = uri.getPath();
		if (path == null || !path.startsWith("/" + ROOT_NAME + "/") || path.contains("/../"))
			throw new FileNotFoundException(String.valueOf(uri));
		return new File(getContext().getFilesDir(), path.substring(ROOT_NAME.length() + 2));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return type == null ? "application/octet-stream" : type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// This stub returns null, whereas AndroidX answers with a cursor giving the file's display
		// name and size.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// This stub throws, whereas AndroidX deletes the file and returns 1 if it was removed,
		// else 0.
		throw new UnsupportedOperationException("No external deletes");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}
}
