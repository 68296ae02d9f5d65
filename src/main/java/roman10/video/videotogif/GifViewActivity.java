/*
 * Shows one GIF: the path comes from the launching intent's GIFVIEW_FILE_NAME extra and is passed
 * to the GifWebView inflated from the layout.
 */
package roman10.video.videotogif;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;

import roman10.gif.GifWebView;
import roman10.utils.Constants;
import roman10.utils.Logger;

/**
 * activity to display Gif;
 */
public class GifViewActivity extends SherlockActivity {

	public final static String GIFVIEW_WIDTH = "GIFVIEW_WIDTH";
	public final static String GIFVIEW_HEIGHT = "GIFVIEW_HEIGHT";
	public final static String GIFVIEW_FILE_NAME = "GIFVIEW_FILE_NAME";
	private int mGifHeight;
	private int mGifWidth;

	private String mGifPath;
	private Context mContext;
	
	private ArrayList<String> mFrameList;
	

	private GifWebView gifView;

	public GifViewActivity() {		 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before any view is inflated, so the layout below is built with this theme.
		setTheme(Constants.THEME);
		
		super.onCreate(savedInstanceState);
		
		mContext = getApplicationContext();
		setContentView(R.layout.activity_gif_view);

		gifView = (GifWebView) findViewById(R.id.gif_view);

        Intent intent = getIntent();
        // Without an intent or that extra, mGifPath stays null and null reaches setGifPath.
        if(intent != null){
        	mGifPath = intent.getStringExtra(GIFVIEW_FILE_NAME);
        }
        
        Logger.d(this, mGifPath);

        gifView.setGifPath(mGifPath);

	}	

}
