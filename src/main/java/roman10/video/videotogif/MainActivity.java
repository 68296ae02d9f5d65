/*
 * Hosts the main screen: three swipeable pages (video library, file browser, GIF library) kept in
 * step with three action-bar tabs, plus the billing helper and the ad banner. onCreate starts
 * billing setup, whose listener queries inventory, and the inventory result either hides the ad
 * layout or loads an ad; a finished purchase of the one SKU hides it too. The current page is
 * saved to preferences in onPause and restored in onResume, where the running flags of the two
 * background services also set mEnableCancel, which switches the menu between Cancel and
 * Refresh/Pro.
 */
package roman10.video.videotogif;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.vending.billing.utils.IabHelper;
import com.android.vending.billing.utils.IabResult;
import com.android.vending.billing.utils.Inventory;
import com.android.vending.billing.utils.Purchase;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import roman10.dialogs.AppRater;
import roman10.service.GifGenerationService;
import roman10.service.VideoExtractionService;
import roman10.utils.Constants;
import roman10.utils.Logger;
import roman10.utils.PreferenceSettings;

public class MainActivity extends BaseActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	private Context mContext;
	/**
	 * Set in onResume and cleared in onPause, so it is true only while this activity is in the
	 * foreground.
	 */
	public boolean ifVisible = true;
	private ViewPager mViewPager;
	private VideoLibraryFragment mVideoLibraryFragment;
	private FileBrowserFragment mFileBrowserFragment;
	private GifLibraryFragment mGifLibraryFragment;
	/**
	 * Set in onCreate so other classes can reach this activity; cleared in onDestroy.
	 */
	public static MainActivity self;
	
	//Ad and Billing
	public static boolean mShowAds = true; 
	/**
	 * Product id used both to launch the purchase flow and to look up an owned purchase in the
	 * inventory; owning it turns the ads off.
	 */
	public static final String VIDEO2GIF_SKU = "roman10.video2gif";
	private LinearLayout mAdLayout;
	private IabHelper mHelper;
	private AdView adView;

	/**
	 * Stores the task type (onResume passes 0 for none, 1 for video extraction, 2 for GIF
	 * generation) and rebuilds the menu, so any nonzero value shows Cancel; at zero the action-bar
	 * progress bar is also hidden.
	 */
	@SuppressLint("NewApi")
	public void toggleCancel(int pEnableCancel){
	    mEnableCancel = pEnableCancel;
	    if (mEnableCancel == 0){
             setSupportProgressBarVisibility(false);
	    }
	    invalidateOptionsMenu();
	}
	
	public Handler mHandler = new Handler();
	/**
	 * Scales mProgress by 100 before handing it to setSupportProgress, so a mProgress of 37
	 * becomes 3700.
	 */
	public Runnable mProgressRunner = new Runnable()
   {
       public void run()
       {
           int progress=100*mProgress;
           setSupportProgress(progress);
       }
   };
   
   /**
    * Public so other code can write it; within this class only mProgressRunner reads it.
    */
   public int mProgress = 0;
   /**
    * Zero means no task is running; nonzero selects the Cancel layout in onCreateOptionsMenu and
    * the cancel branch in onOptionsItemSelected.
    */
   private int mEnableCancel = 0;
	
	/**
	 * Cancel and Refresh share item id 0, so onOptionsItemSelected checks mEnableCancel again to
	 * tell them apart; Pro (id 1) exists only when no task is running.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mEnableCancel > 0){
			menu.add(0,0,1, "Cancel").setIcon(R.drawable.item_cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}else{
			menu.add(0,0,1, "Refresh").setIcon(R.drawable.ic_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0,1,2, "Pro").setIcon(R.drawable.ic_key).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * For id 0 with a task running, it asks before cancelling; otherwise it refreshes the fragment
	 * of the current page (0 video, 1 browser, 2 GIF). Id 1 starts the purchase flow. Every path
	 * returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0: {
		    if (mEnableCancel > 0){
		        askIfCancel();
		    }else{
		        switch(mViewPager.getCurrentItem()){
		        case 0: mVideoLibraryFragment.refresh(); return true;
		        case 1: mFileBrowserFragment.refresh(); return true;
		        case 2: mGifLibraryFragment.refresh(); return true;
		        }
		        return true;
		    }
		    break;
		}
		case 1:{
			// Request code 10001 brings the result back through onActivityResult to the helper;
			// the device id is passed as the purchase's extra data string.
			mHelper.launchPurchaseFlow(this, VIDEO2GIF_SKU, 10001, mPurchaseFinishedListener, Constants.getDeviceId(this));
		    break;
		}
		}
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is used for the service intents and preference calls.
		mContext = getApplicationContext();
		self = this;
		
		//process billing
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		// Setup completes asynchronously; the listener logs the result, then queries inventory,
		// and mGotInventoryListener decides about the ads.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		   public void onIabSetupFinished(IabResult result) 
		   {
		      if (!result.isSuccess()) {
		    	  Logger.d(this, "Problem setting up In-app Billing: " + result);
		   }
		      Logger.d(this, "Setup successful. Querying inventory.");
		      mHelper.queryInventoryAsync(mGotInventoryListener);
		   }
		});
		
		//load decorations
		setContentView(R.layout.activity_main);
		// Both views are used later by the purchase and inventory listeners, either to hide the
		// banner or to load an ad.
		mAdLayout = (LinearLayout) findViewById(R.id.adViewLayout);
		adView = (AdView) findViewById(R.id.adView);
		
		//load tabs
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// A launching intent with extras overrides the saved tab: its value (default 0) is written
		// to preferences, and onResume then reads it back to pick the page.
		if (getIntent() != null && getIntent().getExtras() != null){
		    int lInitTab = getIntent().getIntExtra(Constants.MAIN_ACTIVITY_INIT_TAB, 0);
		    Logger.d(this, "init tab "+lInitTab);
		    PreferenceSettings.setInitTab(mContext, lInitTab);
		}
		// Tabs are added in the same order as the adapter's pages, so a tab's position equals its
		// page index, which onTabSelected and onPageSelected rely on to mirror each other.
		if (mViewPager != null) {
		    mViewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		    
			mViewPager.setOnPageChangeListener(this);
			mViewPager.setPageMarginDrawable(R.drawable.grey_border_inset_lr);
			mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.page_margin_width));
			
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.addTab(actionBar.newTab().setText("Video").setTabListener(this));
			actionBar.addTab(actionBar.newTab().setText("Browser").setTabListener(this));
			actionBar.addTab(actionBar.newTab().setText("Gif").setTabListener(this));        
		}
		
		AppRater.app_launched(this);
	}
	
	/**
	 * Restores the page saved in onPause or set from the intent. It then derives the task type
	 * from the services' static flags: extraction gives 1 and is checked first, so it wins over
	 * generation (2); neither running gives 0.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		Logger.d(this, "onResume " + PreferenceSettings.getInitTab(getApplicationContext()));
		mViewPager.setCurrentItem(PreferenceSettings.getInitTab(getApplicationContext()));
		ifVisible = true;
		
		//check previous unfinished task
		int lTaskType = 0;
		if (VideoExtractionService.ifRunning){
			lTaskType = 1;
		}else if (GifGenerationService.ifRunning){
			lTaskType = 2;
		}
		toggleCancel(lTaskType);
	}
	
	/**
	 * Only on the browser page (index 1) does the fragment get the key first; if it returns false,
	 * or the fragment field is still null, the default back behaviour runs.
	 */
	@Override
	public void onBackPressed(){
		Logger.d(this, "back pressed on item "+mViewPager.getCurrentItem());
		boolean ifHandled = false;
		if (mViewPager.getCurrentItem() == 1 && mFileBrowserFragment != null){
			ifHandled = mFileBrowserFragment.onBackPressed();
		}
		
		if (!ifHandled){
			super.onBackPressed();
		}
	}
	
	/**
	 * The billing helper consumes results from the purchase flow it started; any other request
	 * goes to the default handling.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   Logger.d(this, "onActivityResult("+requestCode+","+resultCode+","+data);
	   if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	         super.onActivityResult(requestCode, resultCode, data);
	   }
	   else {
	         Logger.d(this, "onActivityResult handled by IABUtil.");
	   }
	}
	
	/**
	 * Saving the current page here is what lets onResume reopen the same tab next time.
	 */
	@Override
	public void onPause(){
		super.onPause();
		Logger.d(this, "save page "+mViewPager.getCurrentItem());
		PreferenceSettings.setInitTab(getApplicationContext(), mViewPager.getCurrentItem());
		ifVisible = false;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Releases the billing helper before the reference is dropped.
		if (mHelper != null) mHelper.dispose();
		   mHelper = null;
		// The field is cleared only if it still points at this instance, so a newer MainActivity
		// created before this one is destroyed keeps its reference.
		if (self == this) self = null;
	}
	
	@Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int pos) {
       // When swiping between pages, select the
       // corresponding tab.
       getSupportActionBar().setSelectedNavigationItem(pos);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
       // When the given tab is selected, switch to the corresponding page in the ViewPager.
       mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
	
	/**
	 * Supplies the three pages by index and records each fragment in the activity's fields, so
	 * menu refresh and back handling can reach them.
	 */
	private class MainPagerAdapter extends FragmentPagerAdapter {
		  public MainPagerAdapter(FragmentManager fm) {
		     super(fm);
		  }

		  @Override
		  public int getCount() {
		     // Must equal the number of tabs added in onCreate, or the tab and page indices would
		     // drift apart.
		     return 3;
		  }

		  @Override
		  public Fragment getItem(int position) {
		      SherlockListFragment f = null;
		      switch (position) {
		      case 0:
		         // FragmentPagerAdapter calls getItem only for pages it has not already created;
		         // instantiateItem sets these fields for restored pages too. Until a page is
		         // shown its field can still be null; onBackPressed checks for that.
		         mVideoLibraryFragment = new VideoLibraryFragment();
		         f = mVideoLibraryFragment;
		         break;
		      case 1:
		         mFileBrowserFragment = new FileBrowserFragment();
		         f = mFileBrowserFragment;
		         break;
		      case 2:
		          mGifLibraryFragment = new GifLibraryFragment();
		          f = mGifLibraryFragment;
		          break;
		      // Any other position yields null, but getCount keeps the pager to positions 0 to 2.
		      default: break;
		      }
		      return f;
		  }

		  @Override
		  public Object instantiateItem(ViewGroup container, int position) {
		      // a page restored after a recreation comes back here without getItem
		      Object f = super.instantiateItem(container, position);
		      // Each cast matches the type getItem creates for the same position.
		      switch (position) {
		      case 0: mVideoLibraryFragment = (VideoLibraryFragment) f; break;
		      case 1: mFileBrowserFragment = (FileBrowserFragment) f; break;
		      case 2: mGifLibraryFragment = (GifLibraryFragment) f; break;
		      default: break;
		      }
		      return f;
		  }
	}

	/**
	 * The negative button only closes the dialog. The positive one first finishes GifEditActivity
	 * if it is in the foreground. It then sends the stop action to both services, whichever one is
	 * running, because a single Cancel item covers either task.
	 */
	private void askIfCancel(){
	        DialogInterface.OnClickListener noButtonListener = new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int whichButton) {
	                     //do nothing
			          }
			};
			
			DialogInterface.OnClickListener yesAllButtonListener = new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int whichButton) {
			              if (GifEditActivity.self != null && GifEditActivity.self.ifVisible){
			                  GifEditActivity.self.finish();
			              }
			              Intent lIntent = new Intent(mContext, VideoExtractionService.class);
	                      lIntent.putExtra(VideoExtractionService.ACTION, VideoExtractionService.ACTION_STOP);
	                      startService(lIntent);
	                      lIntent = new Intent(mContext, GifGenerationService.class);
	                      lIntent.putExtra(GifGenerationService.ACTION, GifGenerationService.ACTION_STOP);
	                      startService(lIntent);
			          }
			};
			
		         AlertDialog.Builder builder = new AlertDialog.Builder(this);
			  builder.setMessage(getString(R.string.video_browser_askifcancel_dialog_msg))
		  	       .setIcon(android.R.drawable.ic_dialog_alert)
			       .setTitle(getString(R.string.video_browser_askifcancel_dialog_title))
			       .setCancelable(true)
			       .setPositiveButton(getString(R.string.video_browser_askifcancel_dialog_pos), yesAllButtonListener)
			       .setNegativeButton(getString(R.string.video_browser_askifcancel_dialog_neg), noButtonListener);
			  AlertDialog alert = builder.create();
			  alert.show();
	}
	
	//purchase 
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed result is only logged. On success, a purchase of VIDEO2GIF_SKU clears the
        // static mShowAds and hides the banner, while a purchase of any other SKU changes nothing.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                Logger.d(this, "Error purchasing: " + result);
                return;
            }      
            else if (purchase.getSku().equals(VIDEO2GIF_SKU)) {
            	  mShowAds = false;
            	  mAdLayout.setVisibility(View.GONE);
            }
        }
    };
    
    //query purchase status
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // After logging, an owned VIDEO2GIF_SKU clears mShowAds and hides the banner. The banner
        // is then shown and an ad requested only if mShowAds is still true. That includes a failed
        // query, and since mShowAds is static, a purchase made by an earlier instance still
        // counts.
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
        	Logger.d(this, "Query inventory finished.");
        	if (result.isFailure()) {
        	    Logger.d(this, "Failed to query inventory: " + result);
        	}else{
        	    Logger.d(this, "Query inventory was successful.");
                boolean mIsPremium = inventory.hasPurchase(VIDEO2GIF_SKU);
                if (mIsPremium) {
                	mShowAds = false;
                	mAdLayout.setVisibility(View.GONE);
                }
        	}
        	
            // ad banner
            if (mShowAds){
                Logger.e(this, "load ads.......");
                mAdLayout.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest();
                adView.loadAd(adRequest); 
            }
        }
    };
}
