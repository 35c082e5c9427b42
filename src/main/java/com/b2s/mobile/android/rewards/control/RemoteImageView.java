package com.b2s.mobile.android.rewards.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.b2s.mobile.android.rewards.MobileRewards;
import com.b2s.mobile.android.rewards.R;
import com.b2s.mobile.android.rewards.network.HTTPQueue;
import com.b2s.mobile.android.rewards.network.HTTPThread;
import com.b2s.mobile.android.util.Log;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Shows an image by URI, trying the in-memory LRU cache first, then the file in the disk cache
 * directory, then a queued download. The disk cache is trimmed by total bytes, oldest files first.
 */
public final class RemoteImageView extends ImageView {
	private static final boolean LOG_ME = false;

	/**
	 * Milliseconds in one day: 1000 * 60 * 60 * 24 = 86,400,000.
	 */
	public static final long CHECK_SD_CLEANUP_EVERY = 1000 * 60 * 60 * 24;
	private static final String IMAGE_CACHE_DIRECTORY =  "/.mobile-rewards-cache/";
	// maximum public image cache limit
	private static final long IMAGE_CACHE_SD_SPACE_MAX = 5000000;  // 5 megs

	// maximum private image cache limit
	private static final long IMAGE_CACHE_SD_SPACE_PRIVATE = 5000000; // 5 megs

	/**
	 * Heap limit in kilobytes, the same unit sizeOf returns. A 64 MB heap gives 65536 KB, so the
	 * memory cache holds about 13107 KB.
	 */
	private static final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	private static final int IMAGE_CACHE_MEMORY_SIZE   = maxMemory / 5;

	// support for public caches
	private static String LOCAL_STORAGE =  Environment.getExternalStorageDirectory() + IMAGE_CACHE_DIRECTORY;
	/**
	 * Switched by setPrivateImageCache and setPublicImageCache. mLocal is built from this in
	 * setURI, so a view keeps its old path if the location changes after its URI is set.
	 */
	private static String localStorage  = LOCAL_STORAGE;
	private static long imageCacheSpaceMax    = IMAGE_CACHE_SD_SPACE_MAX;
	/**
	 * Running byte total of the files held in fileCacheQueue; it is compared against
	 * imageCacheSpaceMax.
	 */
	private static long currentCacheSize = 0;
	/**
	 * Oldest file first, so poll() always yields the next file to delete.
	 */
	private static ConcurrentLinkedQueue<CacheFileInfo> fileCacheQueue = new ConcurrentLinkedQueue<CacheFileInfo>();

	private static final LruCache<String, ImageCacheMeta> image_cache = new LruCache<String, ImageCacheMeta>(IMAGE_CACHE_MEMORY_SIZE) {
		protected int sizeOf(final String key, final ImageCacheMeta icm) {
			// Integer kilobytes. A 100x100 ARGB_8888 bitmap is 400 * 100 / 1024 = 39. A bitmap
			// under 1 KB counts as 0.
			return icm.bitmap.getRowBytes() * icm.bitmap.getHeight() / 1024; // bitmap size in kilobytes
		}
	};

	private String mRemote;
	private String mLocal;
	/**
	 * Set by the first onSizeChanged. After that, loadImage no longer waits for nonzero
	 * dimensions.
	 */
	private boolean validSizes = false;
	
	private boolean alwaysDownload = false;

	public RemoteImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}
	public RemoteImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/** support for the image cache meta data */
	public static class ImageCacheMeta {
		int		inSampleSize = 0;
		int		originalHeight = 0;
		int		originalWidth = 0;
		int		currentHeight = 0;
		int		currentWidth = 0;
		Bitmap bitmap;

		// constructor
		public ImageCacheMeta(Bitmap bitmap, int inSampleSize,
				              int originalWidth, int originalHeight,
				              int currentWidth, int currentHeight ) {
			this.bitmap        = bitmap;
			this.inSampleSize  = inSampleSize;
			this.originalHeight = originalHeight;
			this.originalWidth  = originalWidth;
			this.currentHeight = currentHeight;
			this.currentWidth  = currentWidth;
		}

		@Override
		public boolean equals(final Object o) {
			// Equality and hash use only the bitmap, so entries that differ only in recorded
			// dimensions are equal.
			return (o instanceof ImageCacheMeta) ? Objects.equal(bitmap, ((ImageCacheMeta)o).bitmap) : false;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(bitmap);
		}
	}

	private Handler	mHandler = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			// msg.what carries the hash of the URI that was queued. A result for a URI this view
			// no longer shows is ignored, although different URIs with the same hashCode would
			// pass.
			if (mRemote != null && msg.what == mRemote.hashCode()) {
				// Relies on the image already being in the memory cache. If it is not, the view
				// keeps its loading placeholder.
				ImageCacheMeta newImageCacheMeta = getImageCache(mRemote);

				if (newImageCacheMeta != null) {
					Bitmap newBitmap = newImageCacheMeta.bitmap;
					if (newBitmap != null) {
						setImageBitmap(newBitmap);
					}
				} else {
					Log.i("MobileRewards", "imageview update called, but image not found in mem cache: " + mRemote);
				}
			}
		}
	};

	private static class CacheFileInfo {
		String fileName = null;
		long   fileSize = 0;

		public CacheFileInfo(String fileName, long fileSize) {
			this.fileName = fileName;
			this.fileSize = fileSize;
		}
	}

	/**
	 * A null, empty or whitespace-only URI leaves mRemote null and mLocal unchanged. The disk file
	 * name comes from hashCode, so URIs with equal hashes share one file. This method does not
	 * load anything.
	 */
	public void setURI(final String uri) {
		mRemote = uri;
		if (Strings.isNullOrEmpty(mRemote)) {
			mRemote	= null;
		} else {
			mRemote = mRemote.trim();
			if (Strings.isNullOrEmpty(mRemote)) {
				mRemote	= null;
			} else {
				mLocal = new StringBuilder(localStorage).append(mRemote.hashCode()).append(".jpg").toString();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// if we changed sizes and there are valid values, load the image.
		if ( validSizes == false ) {
			validSizes = true;
			if(mRemote != null && mRemote.length() > 0) {
				loadImage();
			}
		}
	}

	public void loadImage () {
		// Returns only before the first size change. Once validSizes is set, loading proceeds even
		// with a zero dimension.
		if ((getWidth() == 0 || getHeight() == 0) && !validSizes) {
			return;
		}

		if (mRemote != null) {
			Bitmap	cachedBitmap = null;

			ImageCacheMeta	cachedImageInfo = getImageCache(mRemote);
			if ( cachedImageInfo != null && alwaysDownload == false ) {
				// Reuse happens when the cached bitmap covers the view in both dimensions or is
				// already full size. Entries stored through the two-argument putImageCache have
				// all zeros, so 0 >= 0 always counts them as full size.
				if (((cachedImageInfo.currentHeight >= getHeight()) &&
					 (cachedImageInfo.currentWidth  >= getWidth()))
			 ||
				 ((cachedImageInfo.currentHeight >= cachedImageInfo.originalHeight) &&
				  (cachedImageInfo.currentWidth  >= cachedImageInfo.originalWidth))
				) {
					// cached bitmap is big enough for this view or already at full size
					cachedBitmap = cachedImageInfo.bitmap;
				}
			}

			if (cachedBitmap == null ) {
				// The result is dereferenced without a check, so it must never be null. A null
				// bitmap inside it sends the view to the download queue.
				ImageCacheMeta	newImageDecodeFromFile = HTTPThread.decodeSampledBitmapFromFileCache(mLocal, getWidth(), getHeight());
				Bitmap	newBitmap = newImageDecodeFromFile.bitmap;

				// alwaysDownload forces a download even when the disk file decoded.
				if (newBitmap != null && alwaysDownload == false) {
					setImageBitmap(newBitmap);

					// track this image bitmap
					putImageCache(mRemote, newBitmap, newImageDecodeFromFile.inSampleSize,
												     newImageDecodeFromFile.originalWidth, newImageDecodeFromFile.originalHeight,
												     newImageDecodeFromFile.currentWidth,  newImageDecodeFromFile.currentHeight );
				} else {
					queue();
					setImageResource(R.drawable.img_loading);
				}
			} else {
				setImageBitmap(cachedBitmap);
				// An identity match against the shared unavailable bitmap means the earlier
				// attempt failed, so the placeholder is shown and the download retried.
				if ( cachedBitmap == MobileRewards.imageUnavailable ) {
					// drop onto download queue.
					queue();
				}
			}
		} else {
			setImageResource(R.drawable.img_unavailable);
		}
	}

	/** update the imageCache list and keep track of loaded image dimensions. */
	public static void	putImageCache(String URI, Bitmap newBitmap) {
		// All-zero dimensions make loadImage treat this entry as full size.
		RemoteImageView.putImageCache(URI, newBitmap, 0, 0, 0, 0, 0);
	}
	
	public static void	putImageCache(String URI, Bitmap newBitmap, int inSampleSize, int originalWidth, int originalHeight, int currentWidth, int currentHeight) {
		image_cache.put(URI, new ImageCacheMeta(newBitmap, inSampleSize, originalWidth, originalHeight, currentWidth, currentHeight));
	}

	public static ImageCacheMeta getImageCache(String URI) {
		return (URI != null) ? image_cache.get(URI) : null;
	}

	/**
	 * Lists the cache directory oldest first, appends each file to the queue and resets
	 * currentCacheSize. The queue is not cleared first. A missing directory makes listFiles return
	 * null, and nothing changes.
	 */
	public static void trackCurrentCacheFiles() {
		File	cacheDirectory = new File(localStorage);
		File[]	theList        = cacheDirectory.listFiles();

		long    totalBytes = 0;
		if (theList != null) {
			long    size = theList.length;

			// sort by last modified ascending
			Arrays.sort(theList, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
				}
			});

			for (int i = 0; i < size; i++ ) {
				long fileSize = theList[i].length();

				// track/create a cacheFileRecord and track in queue
				CacheFileInfo cacheFileRecord = new CacheFileInfo(theList[i].getAbsolutePath(), fileSize);
				fileCacheQueue.add(cacheFileRecord);

				// maintain cache size live counter
				totalBytes += fileSize;
			}

			// update reference counter for images in cache
			currentCacheSize = totalBytes;
		}
	}

	// Public accessor to register a newly cached file to the Queue.
	public static void trackFile(String fileToTrack) {
		// File.length() gives 0 for a missing file.
		File   fileToCheck = new File(fileToTrack);
		long   fileSize    = fileToCheck.length();

		CacheFileInfo cacheFileRecord = new CacheFileInfo(fileToTrack, fileSize);
		fileCacheQueue.add(cacheFileRecord);

		synchronized (RemoteImageView.class) {
			currentCacheSize = currentCacheSize + fileSize;
		}

		// now that we've tracked the current image, delete any files over our size limit.
		removeFilesOverCacheSizeLimit();
	}

	// delete any files over our size limit
	private static void removeFilesOverCacheSizeLimit() {
		// Each pass removes the oldest tracked file and subtracts its recorded size, not its size
		// on disk. The size is subtracted even when delete() fails.
		while (true) {
			// if we're over our cache size limit, delete a file and derement our size
			// keep going until we're back in line!
			if (currentCacheSize > imageCacheSpaceMax) {
				Log.d("MobileRewards", "deleteing image cache file.");
				CacheFileInfo fileInfoToDelete = fileCacheQueue.poll();

				if (fileInfoToDelete != null) {
					File fileToDelete = new File(fileInfoToDelete.fileName);

					// attempt to delete cache file
					fileToDelete.delete();

					synchronized (RemoteImageView.class) {
						// remove file size from total size limit
						currentCacheSize = currentCacheSize - fileInfoToDelete.fileSize;
					}
				}
			} else {
				// already in limit...break out of our spin loop
				break;
			}
		}
	}

	/**
	 * Newest first. A file is deleted once the newer files before it already total more than the
	 * limit. With a limit of 5,000,000 and files of 3 MB, 3 MB and 1 MB, the first two are kept (6
	 * MB) and the third is deleted. The kept set can exceed the limit by one file. The queue and
	 * currentCacheSize are not updated.
	 */
	public static void	cleanupCacheFiles() {
		File	cacheDirectory = new File(localStorage);
		File[]	theList        = cacheDirectory.listFiles();

		long    totalBytes = 0;
		if (theList != null) {
			long    size = theList.length;

			// sort by last modified descending
			Arrays.sort(theList, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				}
			});

			for (int i = 0; i < size; i++ ) {
				long fileSize = theList[i].length();

				// once the newer files exceed the cache size limit, delete the older ones
				if ( totalBytes > imageCacheSpaceMax  ) {
					theList[i].delete();
				}

				// maintain cache size counter
				totalBytes += fileSize;

			}
		}
	}

	/** create the initial directory if it's not there. */
	public static void createImageCacheDirectory() {
		try {
			// touch.txt only supplies a parent path; the file itself is never created.
			String imageDirectory = localStorage + "touch.txt";
			File imageFile = new File(imageDirectory);
			imageFile.getParentFile().mkdirs();
		} catch (Exception e) {
			if (MobileRewards.globalBuildConfig.isDeveloperMode()) e.printStackTrace();
		}
	}

	/** set the cache location to the private cache directory and use the private cache size limit.
     *  Sample call:
     *    RemoteImageView.setPrivateImageCache(this.getApplicationContext());
	 *  @param context - Application context
	 */
	public static void setPrivateImageCache(Context context) {
		// Affects only views whose setURI runs after this call.
		localStorage = context.getCacheDir() + IMAGE_CACHE_DIRECTORY;

		imageCacheSpaceMax = IMAGE_CACHE_SD_SPACE_PRIVATE;
	}

	/** restore default cache image locations */
	public static void setPublicImageCache() {
		localStorage = LOCAL_STORAGE;

		imageCacheSpaceMax = IMAGE_CACHE_SD_SPACE_MAX;
	}

	private void queue() {
		HTTPQueue queue = HTTPQueue.getInstance();
		// The current view size goes with the request, and mHandler receives the completion
		// message.
		queue.enqueue(mRemote, mLocal, mHandler, getWidth(), getHeight(), 1);
	}

	public boolean isAlwaysDownload() {
		return alwaysDownload;
	}

	public void setAlwaysDownload(boolean alwaysDownload) {
		this.alwaysDownload = alwaysDownload;
	}
}
