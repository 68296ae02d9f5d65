package roman10.bitmapcache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes image files at a given size.
 */
public class ImageResizer {

	/**
	 * decodes an image file in RGB_565, sub-sampled to save memory, then scaled to exactly
	 * pWidth x pHeight; null if the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFileRGB565(String pPath, int pWidth, int pHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pPath, options);
		// The largest power of two that keeps both sides at least the requested size.
		int sample = 1;
		while (options.outWidth / (sample * 2) >= pWidth && options.outHeight / (sample * 2) >= pHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bmp = BitmapFactory.decodeFile(pPath, options);
		if (bmp == null) {
			return null;
		}
		// Drawn onto an RGB_565 bitmap, since the decoder keeps ARGB_8888 for images with alpha.
		Bitmap scaled = Bitmap.createBitmap(pWidth, pHeight, Bitmap.Config.RGB_565);
		new Canvas(scaled).drawBitmap(bmp, null, new Rect(0, 0, pWidth, pHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		bmp.recycle();
		return scaled;
	}
}
