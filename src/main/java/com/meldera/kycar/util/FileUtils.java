/*
 * Saves a bitmap to a file path as a PNG and reports success as a boolean.
 */
package com.meldera.kycar.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {

	/**
	 * Writes the bitmap as a PNG to path, creating its folders. Returns false when it cannot be
	 * written (no external storage, no permission); nothing is thrown.
	 */
	public static boolean savePic(Bitmap bitmap, String path) {
		File file = new File(path);
		File dir = file.getParentFile();
		// A path without a parent folder skips this step. Only a missing folder that mkdirs cannot
		// create stops the save here.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality value 100 does not change the output.
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// Any failure, including a null bitmap, deletes the partly written file so that no
			// truncated PNG is left at the path.
			file.delete();
			return false;
		}
	}
}
