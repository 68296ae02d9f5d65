/*
 * Decides on each app start whether to ask the user to rate the app, and shows that prompt as a
 * dialog built in code. app_launched keeps a launch count, the first-launch time and a never-again
 * flag in private SharedPreferences, and calls showRateDialog once every threshold is met. The
 * dialog's first button sets that flag and opens Constants.ANDROID_MARKET_URL; the second only
 * closes the dialog. The last dialog shown is kept in a static field so that dismissRateDialog can
 * close it from elsewhere.
 */
package roman10.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import roman10.utils.Constants;
import roman10.utils.EnvUtils;

public class AppRater
{
	private final static String TAG = "AppRater";
	/**
	 * Used below as 5 * 24 * 60 * 60 * 1000 = 432,000,000 ms, an int product that fits below
	 * Integer.MAX_VALUE before it is added to the long first-launch time.
	 */
	private final static int DAYS_UNTIL_PROMPT = 5;//Min number of days
	private final static int LAUNCHES_UNTIL_PROMPT = 15;//Min number of launches
	/**
	 * The prompt is offered only on launches whose count is a multiple of this, so with the
	 * 15-launch minimum the chances come at counts 15, 20, 25 and so on.
	 */
	private final static int LAUNCH_FREQ = 5;
	/**
	 * Holds the most recent dialog from showRateDialog so that the button handlers and
	 * dismissRateDialog can reach it; null until one is shown.
	 */
	private static Dialog rateDialog = null;
	
	public static void app_launched(Context mContext) 
	{
		SharedPreferences prefs = mContext.getSharedPreferences(
				"roman10.video.videotogif", Context.MODE_PRIVATE); 
		
		// Offline starts, and starts after the user chose to rate, return before the counter is
		// touched, so they never count toward the threshold.
		if (!EnvUtils.isOnline(mContext) ||
				prefs.getBoolean("dontshowagain", false)) { 
			return ; 
		}
		
		SharedPreferences.Editor editor = prefs.edit(); 
		
		// Increment launch counter
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);  
		
		// Get date of first launch
		Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0); 
		// A stored 0 means no first launch is recorded yet, so the current time is saved once and
		// kept on later starts.
		if (date_firstLaunch == 0) {
			date_firstLaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", date_firstLaunch); 
		}
		
		Log.d(TAG, String.valueOf(launch_count) + ":" + LAUNCH_FREQ
				+":"+LAUNCHES_UNTIL_PROMPT);
		
		if ((launch_count % LAUNCH_FREQ == 0) && 
				(launch_count >= LAUNCHES_UNTIL_PROMPT)){	
			// Wait at least n days before opening 
			Log.d(TAG, String.valueOf(System.currentTimeMillis()) + ":" + 
					String.valueOf(date_firstLaunch + 
					(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)));
			// Example: with the first launch at time T, a 15th counted launch before T +
			// 432,000,000 ms shows nothing, and the next chance is the 20th.
			if (System.currentTimeMillis() >= date_firstLaunch + 
					(DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
				// The editor is handed over uncommitted; the commit below still writes this
				// start's counters, and the rate button later writes its flag through the same
				// editor.
				showRateDialog(mContext, editor);
			}
		}
		
		editor.commit();
	}
	
	public static void dismissRateDialog()
	{
		try {
			// Does nothing when no dialog has been shown yet, and swallows any exception thrown by
			// dismiss.
			if (rateDialog != null)
				rateDialog.dismiss();
		} catch (Exception e) {
			//ignore the exception
		}
	}
	
	public static void showRateDialog(final Context mContext, 
			final SharedPreferences.Editor editor)
	{
		rateDialog = new Dialog(mContext);
		rateDialog.setTitle("Rate Android Video to Gif");

		LinearLayout ll = new LinearLayout(mContext);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(mContext);
		tv.setText("If you really like Android Video to Gif, " +
				"please help to rate and Google+1 it at Android Market. "+
				"Your help is greatly appreciated!");
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);

		Button b1 = new Button(mContext);
		b1.setText("Rate Android Video to Gif :)");
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting dontshowagain makes app_launched return early from then on; only this
				// button sets it, so Remind me later keeps the counters running.
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				// A failure to open the link is printed and does not stop the dialog from being
				// dismissed below.
				try {
					mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(Constants.ANDROID_MARKET_URL)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
				rateDialog.dismiss();
				} catch (Exception e) {
					if (e!=null && e.getMessage()!=null)
						Log.e(TAG, e.getMessage());
					if (e != null) {
						e.printStackTrace();
					}
				}
			}
		});
		ll.addView(b1);

		Button b2 = new Button(mContext);
		b2.setText("Remind me later");
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
				rateDialog.dismiss();
				} catch (Exception e) {
					if (e!=null && e.getMessage()!=null)
						Log.e(TAG, e.getMessage());
					if (e != null) {
						e.printStackTrace();
					}
				}
			}
		});
		ll.addView(b2);

		rateDialog.setContentView(ll);
		rateDialog.show();
	}       
}
