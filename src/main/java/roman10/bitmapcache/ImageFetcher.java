package roman10.bitmapcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import roman10.utils.Logger;

/**
 * Loads thumbnails of image and video files into ImageViews in the background, through an
 * ImageCache.
 */
public class ImageFetcher {
	private final int mSize;
	private int mLoadingResId;
	private ImageCache mImageCache;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Object mPauseLock = new Object();
	private boolean mPauseWork;
	private volatile boolean mExitTasksEarly;

	/**
	 * @param pSize width of the thumbnails in pixels; the height keeps the picture's aspect
	 */
	public ImageFetcher(Context pContext, int pSize) {
		mSize = pSize;
	}

	/** image shown while a thumbnail loads */
	public void setLoadingImage(int pResId) {
		mLoadingResId = pResId;
	}

	/** builds the cache; the fragment manager is not needed, as the cache lives in memory only */
	public void addImageCache(FragmentManager pFragmentManager, ImageCache.ImageCacheParams pParams) {
		mImageCache = new ImageCache(pParams);
	}

	/**
	 * shows the cached thumbnail of pPath, or the loading image and then, once decoded, the
	 * thumbnail, unless the view has been given another path meanwhile.
	 */
	public void loadImage(final String pPath, final ImageView pView) {
		pView.setTag(pPath);
		Bitmap cached = mImageCache.get(pPath);
		if (cached != null) {
			pView.setImageBitmap(cached);
			return;
		}
		pView.setImageResource(mLoadingResId);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (mPauseLock) {
					while (mPauseWork && !mExitTasksEarly) {
						try {
							mPauseLock.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				if (mExitTasksEarly) return;
				final Bitmap bmp = decode(pPath);
				if (bmp == null) return;
				mImageCache.put(pPath, bmp);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (pPath.equals(pView.getTag())) pView.setImageBitmap(bmp);
					}
				});
			}
		});
	}

	/** an image file gives itself, any other file the video frame MediaMetadataRetriever picks */
	private Bitmap decode(String pPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pPath, options);
		if (options.outWidth > 0) {
			return ImageResizer.decodeSampledBitmapFromFileRGB565(pPath, mSize, mSize * options.outHeight / options.outWidth);
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(pPath);
			Bitmap frame = retriever.getFrameAtTime();
			retriever.release();
			return Bitmap.createScaledBitmap(frame, mSize, mSize * frame.getHeight() / frame.getWidth(), true);
		} catch (Exception e) {
			Logger.e(this, "no thumbnail for " + pPath);
			return null;
		}
	}

	/** while true, loads wait before decoding */
	public void setPauseWork(boolean pPause) {
		synchronized (mPauseLock) {
			mPauseWork = pPause;
			mPauseLock.notifyAll();
		}
	}

	/** while true, pending loads give up */
	public void setExitTasksEarly(boolean pExit) {
		synchronized (mPauseLock) {
			mExitTasksEarly = pExit;
			mPauseLock.notifyAll();
		}
	}

	/** nothing to write: the cache has no disk part */
	public void flushCache() {
	}

	public void closeCache() {
		mImageCache.clear();
	}
}
