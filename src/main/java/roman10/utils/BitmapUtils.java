/*
 * Shrinks a width and height so a 4-byte-per-pixel bitmap fits in a fifth of the heap limit, in
 * KB, and returns null when it already fits.
 */
package roman10.utils;

import roman10.model.Dimension;

public class BitmapUtils {
    public static Dimension getMaxBitmapDimension(Dimension dimension) {
	    int maxMem = (int)(Runtime.getRuntime().maxMemory() / (1024));  //KB
	    int maxMemForSingleBitmap = maxMem / 5; //KB
	    int origiSize = dimension.width * dimension.height * 4 / 1024; //KB
	    Logger.d("BitmapUtils", "max mem " + maxMemForSingleBitmap + "; " +
	    		"ori " + origiSize);

	    if (origiSize < maxMemForSingleBitmap) {
	    	dimension = null;
	    } else {
	    	// Each side is divided by the whole size ratio, in place on the given object; a ratio
	    	// of 2 turns 4000x3000 into 2000x1500.
	    	float scaleF = (float)origiSize/maxMemForSingleBitmap;
	    	dimension.width = (int)(dimension.width/scaleF);
	    	dimension.height = (int)(dimension.height/scaleF);
	    }
	    
	    return dimension;
    }
}
