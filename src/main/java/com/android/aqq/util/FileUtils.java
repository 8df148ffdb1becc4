package com.android.aqq.util;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtils {
	/**
	 * Writes the text as UTF-8, replacing the file. Returns false when it could not be written.
	 */
	public static boolean writeFile(String path, String content) {
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			writer.write(content);
			writer.close();
			return true;
		} catch (Exception e) {
			Log.e("aQQ", e.toString());
			return false;
		}
	}
}
