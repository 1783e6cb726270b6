/*
 * Static wrapper around Volley that owns two request queues and two image loaders. The main queue
 * comes from the package's own Volley factory, which is given a raw resource. The second queue is
 * the library's standard one and is used through addHttpRequest. Both image loaders run on the
 * main queue but use different bitmap caches. init must be called once, as MyApplication does,
 * before any other method; otherwise the getters return null and the add and get calls throw.
 */
package com.meldera.kycar.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.meldera.kycar.R;

public class MyVolley {

	private static RequestQueue mRequestQueue;

	private static RequestQueue mHttpRequestQueue;

	private static ImageLoader mImageLoader;

	private static ImageLoader mLocalImageLoader;

	private MyVolley(Context context) {
		mHttpRequestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);
		mRequestQueue = Volley.newRequestQueue(context, null, true, R.raw.kuaiyichuxing);


		mImageLoader = new ImageLoader(mRequestQueue, new BitmapCache());

		mLocalImageLoader = new ImageLoader(mRequestQueue, new LocalBitmapCache());

	}

	public static void init(Context context) {
		// Each member is created only if it is still null, so repeated init calls keep the
		// existing queues and loaders.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(context, null, true, R.raw.kuaiyichuxing);
		}
		if (mHttpRequestQueue == null) {
			mHttpRequestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context);
		}
		if (mImageLoader == null) {
			// The image loaders share the main queue, so image fetches run alongside the JSON
			// requests sent through addRequest.
			mImageLoader = new ImageLoader(mRequestQueue, new BitmapCache());
		}

		if (mLocalImageLoader == null) {
			mLocalImageLoader = new ImageLoader(mRequestQueue, new LocalBitmapCache());
		}
	}

	private static RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	private static RequestQueue getHttpRequestQueue() {
		return mHttpRequestQueue;
	}

	public static ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public static ImageLoader getLocalImageLoader() {
		return mLocalImageLoader;
	}

	public static void addRequest(Request<?> request) {
		// A 10-second timeout with 0 retries and a backoff multiplier of 1: each request is tried
		// once and fails after ten seconds.
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		getRequestQueue().add(request);
	}

	public static void addHttpRequest(Request<?> request) {
		request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
		getHttpRequestQueue().add(request);
	}

	public static void getImage(String requestUrl, ImageView imageView) {
		// Passing 0 for both resource ids means no placeholder and no error image. The final 0, 0
		// passes no maximum size, so Volley does not scale the image down.
		getImage(requestUrl, imageView, 0, 0);
	}

	public static void getImage(String requestUrl, ImageView imageView, int defaultImageResId, int errorImageResId) {
		getImage(requestUrl, imageView, defaultImageResId, errorImageResId, 0, 0);
	}

	public static void getImage(String requestUrl, ImageView imageView, int defaultImageResId, int errorImageResId, int maxWidth, int maxHeight) {
		// The standard listener sets the default image while the load is pending and the error
		// image if it fails, using the given view.
		getImageLoader().get(requestUrl, ImageLoader.getImageListener(imageView, defaultImageResId, errorImageResId), maxWidth, maxHeight);
	}

	public static void getLocalImage(String requestUrl, ImageView imageView) {
		getLocalImage(requestUrl, imageView, 0, 0);
	}

	public static void getLocalImage(String requestUrl, ImageView imageView, int defaultImageResId, int errorImageResId) {
		getLocalImage(requestUrl, imageView, defaultImageResId, errorImageResId, 0, 0);
	}

	public static void getLocalImage(String requestUrl, ImageView imageView, int defaultImageResId, int errorImageResId, int maxWidth, int maxHeight) {
		// Same flow as getImage, but the bitmaps go into LocalBitmapCache instead of BitmapCache.
		getLocalImageLoader().get(requestUrl, ImageLoader.getImageListener(imageView, defaultImageResId, errorImageResId), maxWidth, maxHeight);
	}

	// Loads the image into the view and also saves it to the given path
	public static void getImage(String requestUrl, final ImageView view, final String path, final int defaultImageResId) {
		getImageLoader().get(requestUrl, new ImageLoader.ImageListener() {
				// A failed load leaves the view as it was and saves nothing.
				@Override
				public void onErrorResponse(VolleyError volleyerror) {
				}

				@Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
					Bitmap bmp = response.getBitmap();
					// Volley first calls back with a null bitmap when the image is not cached;
					// the default image shows until then, and only a real bitmap is saved.
					if (bmp != null) {
						view.setImageBitmap(response.getBitmap());
						FileUtils.savePic(bmp, path);
					} else if (defaultImageResId != 0) {
						view.setImageResource(defaultImageResId);
					}
				}
		});
	}
}
