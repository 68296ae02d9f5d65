package roman10.bitmapcache;

import android.graphics.Bitmap;

/**
 * Memory cache of the preview frames, each decoded at one fixed size.
 */
public class SimpleImageMemCache {
	private final ImageCache mCache;
	private final int mWidth, mHeight;

	/**
	 * @param memPercent share of the heap the cache may hold
	 * @param width width of the decoded frames
	 * @param height height of the decoded frames
	 */
	public SimpleImageMemCache(float memPercent, int width, int height) {
		mWidth = width;
		mHeight = height;
		mCache = new ImageCache(memPercent);
	}

	/**
	 * returns the cached frame, or decodes the file at the cache's size and caches it.
	 */
	public Bitmap getBitmap(String path) {
		Bitmap bmp = mCache.get(path);
		if (bmp == null) {
			bmp = ImageResizer.decodeSampledBitmapFromFileRGB565(path, mWidth, mHeight);
			if (bmp != null) {
				mCache.put(path, bmp);
			}
		}
		return bmp;
	}

	public void clearCache() {
		mCache.clear();
	}
}
