package roman10.gif;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;

import java.io.File;

/**
 * Shows an animated GIF file at its own size; the web view does the animating.
 */
public class GifWebView extends WebView
{
	public GifWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Loads a page holding just an img of the local file.
	 */
	public void setGifPath(String pPath) {
		String url = Uri.fromFile(new File(pPath)).toString();
		getSettings().setAllowFileAccess(true);
		loadDataWithBaseURL(url, "<html><body style=\"margin:0\"><img src=\"" + url + "\"/></body></html>",
				"text/html", "utf-8", null);
	}
}
