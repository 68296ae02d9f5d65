/*
 * Activity setup that, on creation, requests the window progress feature and enables the home
 * button on the support action bar from ActionBarSherlock.
 */
package roman10.video.videotogif;

import android.os.Bundle;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class BaseActivity extends SherlockFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the long overload is the ActionBarSherlock one
		this.requestWindowFeature((long) Window.FEATURE_PROGRESS);
		this.getSupportActionBar().setHomeButtonEnabled(true);
	}
}
