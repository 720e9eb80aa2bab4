/*
 * Checks that the app's content provider, reached through a ContentResolver under
 * CONTENT_PROVIDER_URL, serves a file inside the app folder whether the URI gives its path
 * relative to external storage or in full. It also checks that a path climbing out of that folder
 * is refused.
 */
package com.cylara.mobiaudit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.os.Environment;

import com.cylara.mobiaudit.MobiAuditApplication;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalFileProviderTest {

	@Test
	public void servesAppFolderFilesByRelativeOrAbsolutePathOnly() throws Exception {
		FileHelper.write(MobiAuditApplication.getAppDir() + "p/s/1thumb.txt", "thumb", false);
		String base = MobiAuditApplication.CONTENT_PROVIDER_URL;
		assertEquals("thumb", read(Uri.parse(base + "/" + MobiAuditApplication.getAppDir() + "p/s/1thumb.txt")));
		String absolute = Environment.getExternalStorageDirectory().getPath() + "/" + MobiAuditApplication.getAppDir() + "p/s/1thumb.txt";
		// The query part ?123 must not stop the file from being found.
		assertEquals("thumb", read(Uri.parse(base + absolute + "?123")));

		FileHelper.write("x/secret.txt", "no", false);
		try {
			// The .. steps lead out of the app folder toward x/secret.txt, written just above;
			// opening it must throw FileNotFoundException, and reaching fail() means it was
			// served.
			read(Uri.parse(base + "/" + MobiAuditApplication.getAppDir() + "../../../x/secret.txt"));
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	private static String read(Uri uri) throws Exception {
		InputStream in = MobiAuditApplication.getAppContext().getContentResolver().openInputStream(uri);
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			// The stream is closed in finally, so it is released even when reading throws.
			in.close();
		}
	}
}
