/*
 * Loads the native gif library and exposes its naMain entry point, which takes one argument
 * string.
 */
package roman10.gif;

public class GifProcessor
{
	static {
		System.loadLibrary("gif");
	}
	
    public native int naMain(String pArgs);
}
