/*
 * A read-only provider whose one working call is openFile. It resolves the uri path against
 * external storage, refuses any file whose canonical path lies outside the app folder, and opens
 * the file read-only whatever mode is asked. The other calls return null or 0.
 */
package com.cylara.mobiaudit.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.cylara.mobiaudit.MobiAuditApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the files of the app folder for reading to the survey page, as
 * content://com.ixravan.IRCount.localfile followed by the file's path, absolute or relative to
 * external storage. The query string is ignored.
 */
public class LocalFileProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File storage = Environment.getExternalStorageDirectory();
		String path = uri.getPath();
		// An absolute path already under storage is used as it is; any other path is joined under
		// storage. For example, "/Surveys/a.html" becomes storage + "/Surveys/a.html".
		File file = path.startsWith(storage.getPath() + "/") ? new File(path) : new File(storage, path);
		try {
			// Canonical paths resolve ".." and links. The trailing "/" keeps a sibling folder
			// whose name starts with the app folder's name from passing.
			String appDir = new File(storage, MobiAuditApplication.getAppDir()).getCanonicalPath() + "/";
			if (!file.getCanonicalPath().startsWith(appDir)) {
				throw new FileNotFoundException(path + " is outside the app folder");
			}
		} catch (IOException e) {
			// Path errors become FileNotFoundException, the only checked exception openFile may
			// throw.
			throw new FileNotFoundException(e.getMessage());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
