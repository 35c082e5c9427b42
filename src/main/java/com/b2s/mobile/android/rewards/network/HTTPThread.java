package com.b2s.mobile.android.rewards.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.control.RemoteImageView;
import com.b2s.mobile.android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A worker of the HTTPQueue: it downloads each image to its disk cache file, decodes it to the
 * size it is shown at, caches it in memory and tells the waiting view. Also decodes the disk cache
 * files for RemoteImageView.
 */
public final class HTTPThread extends Thread {

	private static final String TAG = "HTTPThread";

	/** Connect and read time-out in milliseconds, as NetworkData uses. */
	private static final int TIMEOUT = 45000;

	private final HTTPQueue queue;

	HTTPThread(HTTPQueue queue) {
		super(TAG);
		this.queue = queue;
		setDaemon(true);
	}

	@Override
	public void run() {
		while (true) {
			HTTPQueue.Request request;
			try {
				request = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			fetch(request);
		}
	}

	/**
	 * Decodes a disk cache file, sampled down by a power of two while it stays at least
	 * width x height. A width or height of 0 decodes the full size.
	 * @param path the disk cache file
	 * @param width the width the image is shown at
	 * @param height the height the image is shown at
	 * @return never null; its bitmap is null when the file is missing or not an image
	 */
	public static RemoteImageView.ImageCacheMeta decodeSampledBitmapFromFileCache(String path, int width, int height) {
		Decoded decoded = decode(path, width, height);
		return new RemoteImageView.ImageCacheMeta(decoded.bitmap, decoded.inSampleSize,
				decoded.originalWidth, decoded.originalHeight, decoded.currentWidth, decoded.currentHeight);
	}

	/**
	 * Downloads and decodes one request, puts the result (or the unavailable image) into the memory
	 * cache and tells the request's handler.
	 */
	private static void fetch(HTTPQueue.Request request) {
		Decoded decoded = null;
		try {
			download(request.url, request.localFile);
			decoded = decode(request.localFile, request.width, request.height);
			if (decoded.bitmap == null) {
				// not an image: drop the file so the next load fetches it again
				new File(request.localFile).delete();
			}
		} catch (Exception e) {
			Log.d(TAG, "image download failed: " + request.url, e);
		}

		if (decoded != null && decoded.bitmap != null) {
			RemoteImageView.putImageCache(request.url, decoded.bitmap, decoded.inSampleSize,
					decoded.originalWidth, decoded.originalHeight, decoded.currentWidth, decoded.currentHeight);
			RemoteImageView.trackFile(request.localFile);
		} else {
			RemoteImageView.putImageCache(request.url, MobileRewards.imageUnavailable);
		}
		request.handler.sendEmptyMessage(request.url.hashCode());
	}

	/**
	 * Writes the body of a 200 answer to localFile, through a partial file so that a view never
	 * decodes half an image.
	 */
	private static void download(String url, String localFile) throws IOException {
		File partFile = new File(localFile + ".part");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " for " + url);
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			if (!partFile.renameTo(new File(localFile))) {
				throw new IOException("cannot write " + localFile);
			}
		} finally {
			connection.disconnect();
			partFile.delete();
		}
	}

	private static Decoded decode(String path, int width, int height) {
		Decoded decoded = new Decoded();
		if (path == null || !new File(path).isFile()) {
			return decoded;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return decoded;
		}
		decoded.originalWidth = options.outWidth;
		decoded.originalHeight = options.outHeight;

		int inSampleSize = 1;
		if (width > 0 && height > 0) {
			while (decoded.originalWidth / (inSampleSize * 2) >= width && decoded.originalHeight / (inSampleSize * 2) >= height) {
				inSampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		decoded.inSampleSize = inSampleSize;
		decoded.bitmap = BitmapFactory.decodeFile(path, options);
		if (decoded.bitmap != null) {
			decoded.currentWidth = decoded.bitmap.getWidth();
			decoded.currentHeight = decoded.bitmap.getHeight();
		}
		return decoded;
	}

	/**
	 * What decode found; the fields of RemoteImageView.ImageCacheMeta are not visible here.
	 */
	private static final class Decoded {
		Bitmap bitmap = null;
		int inSampleSize = 0;
		int originalWidth = 0;
		int originalHeight = 0;
		int currentWidth = 0;
		int currentHeight = 0;
	}
}
