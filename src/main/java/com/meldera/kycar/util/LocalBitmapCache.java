/*
 * Layers a file store under the memory cache. getBitmap tries memory first, then the file named
 * after the URL, and puts a decoded file back into memory; putBitmap writes to both.
 */
package com.meldera.kycar.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Image cache that keeps each image in memory and as a file under Constants.IMG_CACHE_DIR_PATH, so
 * pictures (the ads) show again after a restart before the network answers. Without external
 * storage only the memory part works.
 */
public class LocalBitmapCache extends BitmapCache {

	@Override
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = super.getBitmap(url);
		if (bitmap == null) {
			File file = file(url);
			if (file.isFile()) {
				bitmap = BitmapFactory.decodeFile(file.getPath());
				if (bitmap != null) {
					// super.putBitmap is used so that a bitmap just read from its file is not
					// written back to that same file.
					super.putBitmap(url, bitmap);
				}
			}
		}
		return bitmap;
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		super.putBitmap(url, bitmap);
		// A failed save returns false and is ignored, which leaves the bitmap cached in memory
		// only.
		FileUtils.savePic(bitmap, file(url).getPath());
	}

	/**
	 * The file name is the MD5 of the cache key, which holds the whole URL.
	 */
	private static File file(String url) {
		String name;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			// BigInteger drops leading zeros, so %032x pads them back. A digest starting with byte
			// 0x0a would otherwise give 31 hex digits and a different file name.
			name = String.format("%032x", new BigInteger(1, md5));
		} catch (Exception e) {
			name = Integer.toHexString(url.hashCode());
		}
		return new File(Constants.IMG_CACHE_DIR_PATH, name + ".png");
	}
}
