package roman10.gif;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;

import roman10.bitmapcache.SimpleImageMemCache;
import roman10.utils.Logger;

/**
 * Plays the frame files as an animation on the main thread, one frame every mDelay ms. Repeat 0
 * loops forever, -1 plays once, n plays n more times after the first pass.
 */
public class GifPreview extends ImageView
{
	private ArrayList<String> mPaths;
	private SimpleImageMemCache mCache;
	private GifSettings mSettings;
	private int mFrame, mPass;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mNext = new Runnable() {
		public void run() {
			showNextFrame();
		}
	};

	public GifPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifFramePaths(ArrayList<String> pPaths) {
		mPaths = pPaths;
	}

	public void setImageCache(SimpleImageMemCache pCache) {
		mCache = pCache;
	}

	/**
	 * (Re)starts from the first frame with a copy of pSettings, so later edits wait for the next call.
	 */
	public void playGif(GifSettings pSettings) {
		stopRendering();
		mSettings = GifSettings.newCopy(pSettings);
		ColorMatrix gray = new ColorMatrix();
		gray.setSaturation(0);
		setColorFilter(-100 == mSettings.mColors ? new ColorMatrixColorFilter(gray) : null);
		mFrame = 0;
		mPass = 0;
		mHandler.post(mNext);
	}

	/**
	 * Shows the next frame and schedules the one after; the last frame stays when the passes end.
	 */
	private void showNextFrame() {
		if (mFrame == mPaths.size()) {
			mFrame = 0;
			++mPass;
			if (-1 == mSettings.mRepeat || (mSettings.mRepeat > 0 && mPass > mSettings.mRepeat)) {
				Logger.d(this, "played " + mPass + " passes");
				return;
			}
		}
		setImageBitmap(mCache.getBitmap(mPaths.get(mFrame++)));
		mHandler.postDelayed(mNext, mSettings.mDelay);
	}

	public void stopRendering() {
		mHandler.removeCallbacks(mNext);
	}

	public void clearBitmap() {
		setImageDrawable(null);
	}
}
