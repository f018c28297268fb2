/*
 * Derives display file names from URIs and builds the Downloads path for a request's term PDF.
 */
package br.gov.tordetra.smartcert.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

public final class FileUtils {

	public static final String getFileName(Context context, Uri uri) {
		String result = null;

		// Content URIs are asked for their display name, and any other scheme goes straight to the
		// path fallback.
		if (uri.getScheme().equals("content")) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

			try {
				if (cursor != null && cursor.moveToFirst()) {
					result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		// The fallback also covers a content query that returned no row. It keeps the last path
		// segment, so "/a/b/doc.pdf" gives "doc.pdf".
		if (result == null) {
			result = uri.getPath();

			int cut = result.lastIndexOf('/');

			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}

		return result;
	}

	public static String getTermoPdfPath(Long idSolicitacao) {

		// For example, id 42 gives a path in Downloads ending in "-termo-42.pdf".
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +
				"/serproid-termo-" +
				idSolicitacao + ".pdf";
	}
}
