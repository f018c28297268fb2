/*
 * Zips the content behind a set of URIs into a file with the given name in the public Downloads
 * directory, and returns that file. Each URI becomes one entry named by FileUtils.getFileName. Any
 * failure is rethrown wrapped in a RuntimeException.
 */
package br.gov.tordetra.smartcert.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Compress {
	private static final int BUFFER = 2048;

	private Compress() {
	}

	public static File zip(Context context, String nome, Uri[] uris) {
		try {
			File downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File arquivo = new File(downloadsPath, nome);
			// An existing file with the same name is truncated and overwritten.
			FileOutputStream os = new FileOutputStream(arquivo);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(os));
			// One buffer is reused for every entry, and reads go 2048 bytes at a time.
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < uris.length; i++) {
				InputStream is = context.getContentResolver().openInputStream(uris[i]);
				BufferedInputStream origin = new BufferedInputStream(is, BUFFER);
				String uriName = FileUtils.getFileName(context,uris[i]);
				// Two URIs that resolve to the same name make putNextEntry throw a duplicate-entry
				// ZipException.
				ZipEntry entry = new ZipEntry(uriName);
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}

				origin.close();
			}

			// Closing writes the zip's central directory; without it, the archive would be
			// unreadable.
			out.close();

			return arquivo;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
