/*
 * Checks, under Robolectric, that ImageResizer decodes a PNG from a file path to exactly the
 * requested width and height, in the RGB_565 pixel format, without changing its colour.
 */
package roman10.bitmapcache;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageResizerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a 400x200 PNG, sub-sampled by 4 to 100x50, comes out at exactly 90x35 in RGB_565 */
	@Test
	public void decodesAtExactSizeInRgb565() throws Exception {
		// One solid colour means every output pixel must be blue, however the decoder samples and
		// scales; full blue also fits RGB_565's 5-bit blue channel without loss.
		Bitmap src = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.BLUE);
		File png = tmp.newFile("frame.png");
		FileOutputStream out = new FileOutputStream(png);
		src.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		Bitmap bmp = ImageResizer.decodeSampledBitmapFromFileRGB565(png.getPath(), 90, 35);

		assertEquals(90, bmp.getWidth());
		assertEquals(35, bmp.getHeight());
		assertEquals(Bitmap.Config.RGB_565, bmp.getConfig());
		// (45, 17) is the centre of the 90x35 result.
		assertEquals(Color.BLUE, bmp.getPixel(45, 17));
	}
}
