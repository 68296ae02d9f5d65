package roman10.bitmapcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of thumbnails. There is no disk cache.
 */
public class ImageCache {
	private final LruCache<String, Bitmap> mMemCache;

	public ImageCache(ImageCacheParams pParams) {
		this(pParams.memCacheSizePercent);
	}

	/**
	 * @param pMemPercent share of the heap the cache may hold
	 */
	ImageCache(float pMemPercent) {
		mMemCache = new LruCache<String, Bitmap>((int) (pMemPercent * Runtime.getRuntime().maxMemory() / 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount() / 1024;
			}
		};
	}

	Bitmap get(String pKey) {
		return mMemCache.get(pKey);
	}

	void put(String pKey, Bitmap pBitmap) {
		mMemCache.put(pKey, pBitmap);
	}

	void clear() {
		mMemCache.evictAll();
	}

	/**
	 * settings of a cache; the name would name a disk cache folder, which this cache does not have.
	 */
	public static class ImageCacheParams {
		private float memCacheSizePercent = 0.1f;

		public ImageCacheParams(Context pContext, String pUniqueName) {
		}

		/**
		 * @param pPercent share of the heap the memory cache may hold, e.g. 0.1f for 10%
		 */
		public void setMemCacheSizePercent(float pPercent) {
			memCacheSizePercent = pPercent;
		}
	}
}
