/*
 * Serves JPEG files from the gree/images folder on external storage through a read-only content
 * provider, so another app can open a file by adding its name to CONTENT_URI. Only openFile and
 * getType do any work; query, insert, delete and update return null or 0.
 */
package jp.talveren.android.sdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * カメラで撮った画像を CONTENT_URI/ファイル名 で読ませる。
 */
public class ImageProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://jp.talveren.android.sdk.imageprovider");

	public static File getImageDirectory() {
		// mkdirs runs on each call, so the folder exists whenever a caller or openFile resolves a
		// name in it; if the folder already exists, it changes nothing.
		File aDirectory = new File(Environment.getExternalStorageDirectory(), "gree/images");
		aDirectory.mkdirs();
		return aDirectory;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri aUri, String aMode) throws FileNotFoundException {
		// 画像のフォルダーの外は読ませない
		String aName = aUri.getLastPathSegment();
		// The last path segment comes back already decoded, so a name is refused if it still holds
		// a slash or is exactly "..".
		if (aName.contains("/") || aName.equals("..")) {
			throw new FileNotFoundException(aUri.toString());
		}
		// aMode is ignored, and files always open read-only.
		return ParcelFileDescriptor.open(new File(getImageDirectory(), aName),
				ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri aUri) {
		return "image/jpeg";
	}

	@Override
	public Cursor query(Uri aUri, String[] aProjection, String aSelection, String[] aSelectionArgs, String aSortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri aUri, ContentValues aValues) {
		return null;
	}

	@Override
	public int delete(Uri aUri, String aSelection, String[] aSelectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri aUri, ContentValues aValues, String aSelection, String[] aSelectionArgs) {
		return 0;
	}
}
