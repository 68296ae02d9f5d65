/*
 * Lets the user tune and preview the settings for an animated GIF built from frame images already
 * on disk, then hands those frames and settings to a background service. The launching intent
 * supplies the video name, the frame paths and the source size. Spinner, toggle and seek-bar
 * listeners write into one shared GifSettings object. Apply and OK read the free-text boxes and
 * the seek bar into that object: Apply replays the preview with it, and OK checks the size and
 * starts GifGenerationService. A profile switch chooses between size boxes with a grayscale toggle
 * and fixed resolution and colour spinners. The second profile is gated by a licence check that
 * can start an in-app purchase.
 */
package roman10.video.videotogif;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.vending.billing.utils.IabHelper;
import com.android.vending.billing.utils.IabResult;
import com.android.vending.billing.utils.Purchase;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.util.ArrayList;

import roman10.bitmapcache.SimpleImageMemCache;
import roman10.gif.GifPreview;
import roman10.gif.GifSettings;
import roman10.model.Dimension;
import roman10.service.GifGenerationService;
import roman10.utils.BitmapUtils;
import roman10.utils.Constants;
import roman10.utils.KeyUtils;
import roman10.utils.Logger;

public class GifEditActivity extends SherlockFragmentActivity {
	private Context mContext;


	/**
	 * Set in onCreate and cleared in onDestroy, so it never keeps a destroyed instance.
	 */
	public static GifEditActivity self;
	
	private TextView textPreviewSettings;
	private Button btnPreview;
	private Button btnOk;
	private Button btnDiscard;
	private GifPreview gifPreview;


	private SeekBar rateSeek;
	
	private String mVideoName;
	/**
	 * Absolute paths of the extracted frames. They are passed to the preview and, on OK, to the
	 * service. Discard deletes every file in the list.
	 */
	private ArrayList<String> mFrameList;
	/**
	 * Single settings object mutated in place by every listener and button. The preview and the
	 * service intent both read it as it stands at that moment.
	 */
	private GifSettings mGifSettings;

	/**
	 * Intent extra keys the launcher must use. Width and height fall back to 320x240 when absent.
	 */
	public static final String VIDEO_FILE_NAME = "VIDEO_FILE_NAME";
	public static final String GIF_FRAME_NAMES = "GIF_FRAME_NAMES";
	public static final String GIF_WIDTH = "GIF_WIDTH";
	public static final String GIF_HEIGHT = "GIF_HEIGHT";

	/**
	 * Source frame size from the intent. It sizes the preview view and the image cache, and drives
	 * the pro profile's automatic downscaling.
	 */
	private int mGifWidth, mGifHeight;

	private ToggleButton toggleGrayscale;
	private TextView textGrayScale, textWidth, textHeight, textRes, textColor, textFramerate, textRepeat;

	private EditText editWidth, editHeight, editRepeatSpecify;
	private Spinner colorSpinner, profileSpinner, repeatSpinner, resSpinner;
	private TableRow rowRepeatSpecify;
	
	private SimpleImageMemCache mImageCache;
	/**
	 * Written only by toggleProfile. OK and Apply read it to decide whether the size boxes or the
	 * resolution spinner set mDim.
	 */
	private int mProfile; // 0: juggler, 1: pro
	
	/**
	 * Public flag, true between onResume and onPause. Nothing in this class reads it.
	 */
	public boolean ifVisible = true;

	/////////////////////
	/////in-app
	/////////////////////
	private IabHelper mHelper;
	
	/**
	 * Runs when the billing purchase flow ends. A failure is only logged. A successful purchase of
	 * the "roman10.video2gif" SKU clears MainActivity.mShowAds, so later screens that check the
	 * flag skip loading ads.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, 
	        Purchase purchase) 
	    {
	        if (result.isFailure()) {
	        	Logger.d(this, "Error purchasing: " + result);
	        	return;
	        }      
	        else if (purchase.getSku().equals("roman10.video2gif")) {
	        	MainActivity.mShowAds = false;
	        }
	    }
	};

	///////////////
	////ads related
	//////////////
	private AdView mAdView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Constants.THEME);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		self = this;
		mContext = getApplicationContext();
		
		setContentView(R.layout.activity_gif_edit);
		
		gifPreview = (GifPreview) findViewById(R.id.gif_view);
		textPreviewSettings = (TextView) findViewById(R.id.preview_settings);

		Intent intent = getIntent();

		if (intent != null) {
			mVideoName = intent.getStringExtra(VIDEO_FILE_NAME);
			mFrameList = intent.getStringArrayListExtra(GIF_FRAME_NAMES);
			// Without an intent these keep their zero defaults, and the aspect-ratio division
			// below depends on them.
			mGifWidth = intent.getIntExtra(GIF_WIDTH, 320);
			mGifHeight = intent.getIntExtra(GIF_HEIGHT, 240);
		}

		// adjusting the preview view according to the video resolution
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gifPreview.getLayoutParams();
		Logger.d(this, params.width + ":" + params.height);
		// Keeps the layout height and derives the width from the frame aspect ratio with integer
		// division. For example, a height of 240 with 640x360 frames gives 240*640/360 = 426.
		params.width = (params.height * mGifWidth) / mGifHeight;
		Logger.d(this, params.width + ":" + params.height);
				
		gifPreview.setGifFramePaths(mFrameList);
		mGifSettings = new GifSettings();
		// Reads the list size directly, so the GIF_FRAME_NAMES extra is required.
		mGifSettings.mNumOfFrames = mFrameList.size();
		mGifSettings.mDim.height = mGifHeight; mGifSettings.mDim.width = mGifWidth;
		Logger.d(this, mGifSettings.mDim.width + ":" + mGifSettings.mDim.height);
		
		// A non-null result is treated as the size being too large for the device. Here it only
		// warns, while OK refuses to start the service in that case.
		Dimension d = BitmapUtils.getMaxBitmapDimension(mGifSettings.mDim);
		if (null != d) {
			Logger.d(this, "size too large for device " + mGifSettings.mDim);
			Toast.makeText(mContext, "The max size supported by your device is " + mGifSettings.mDim, Toast.LENGTH_LONG).show();
		}
		
		//link to the elements in the xml
		textRepeat = (TextView) findViewById(R.id.edit_repeat_text);
		textFramerate = (TextView) findViewById(R.id.edit_framerate_text);
		textWidth = (TextView) findViewById(R.id.edit_resolution_width_text);
		textHeight = (TextView) findViewById(R.id.edit_resolution_height_text);
		editWidth = (EditText) findViewById(R.id.edit_resolution_width_edit);
		editHeight = (EditText) findViewById(R.id.edit_resolution_height_edit);
		textRes = (TextView) findViewById(R.id.edit_options_res_text);
		textColor = (TextView) findViewById(R.id.edit_options_color_text);
		textGrayScale = (TextView) findViewById(R.id.edit_grayscale_text);
		colorSpinner = (Spinner) findViewById(R.id.edit_options_color_spinner);
		profileSpinner = (Spinner) findViewById(R.id.edit_options_profile_spinner); 
		repeatSpinner = (Spinner) findViewById(R.id.edit_repeat_spinner);
		resSpinner = (Spinner) findViewById(R.id.edit_options_res_spinner);
		rateSeek = (SeekBar)findViewById(R.id.edit_framerate_seekbar);
		rowRepeatSpecify = (TableRow) findViewById(R.id.edit_repeat_specify);
		editRepeatSpecify = (EditText) findViewById(R.id.edit_repeat_specify_edit);
		btnPreview = (Button) findViewById(R.id.edit_options_btn1);
		btnOk = (Button) findViewById(R.id.edit_options_btn2);
		btnDiscard = (Button) findViewById(R.id.edit_options_btn3);		
		toggleGrayscale = (ToggleButton)findViewById(R.id.edit_grayscale_toggle);
		
		//add listeners
		toggleGrayscale.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ToggleButton toggle = (ToggleButton) arg0;
				// Checked sets the same colour value (-100) as the colour spinner's last entry.
				// Unchecked returns to 256 colours.
				if (toggle.isChecked()) {
					mGifSettings.mColors = -100;
				} else {
					mGifSettings.mColors = 256;
				}
			}
		});

		ArrayAdapter<CharSequence> profAdapter = ArrayAdapter
				.createFromResource(this,
						R.array.edit_options_profile_array_display,
						android.R.layout.simple_spinner_item);
		profAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profileSpinner.setAdapter(profAdapter);
		profileSpinner.setSelection(0);
		profileSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// ArrayAdapter item ids equal their positions, so the id is the profile index: 0
				// for juggler, 1 for pro.
				toggleProfile((int)arg3);
			}
			public void onNothingSelected(AdapterView<?> arg0) {			
			}
		});

		ArrayAdapter<CharSequence> colorAdapter = ArrayAdapter
				.createFromResource(this,
						R.array.convert_options_color_array_display,
						android.R.layout.simple_spinner_item);
		colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		colorSpinner.setAdapter(colorAdapter);
		colorSpinner.setSelection(0);
		colorSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Positions 0 to 5 map to 256 down to 8 colours, halving each step. Position 6
				// picks the -100 value also used by the grayscale toggle. Any other id leaves
				// mColors unchanged.
				switch ((int)arg3) {
					case 0:
						mGifSettings.mColors = 256;
						break;
					case 1:
						mGifSettings.mColors = 128;
						break;
					case 2:
						mGifSettings.mColors = 64;
						break;    		    			    			
					case 3:
						mGifSettings.mColors = 32;
						break;              
					case 4:
						mGifSettings.mColors = 16;
						break;
					case 5:
						mGifSettings.mColors = 8;
						break;
					case 6:
						mGifSettings.mColors = -100;
						break;
					default:
						break;
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {			
			}
		});

		ArrayAdapter<CharSequence> repeatAdapter = ArrayAdapter
				.createFromResource(this,
						R.array.edit_options_repeat_array_display,
						android.R.layout.simple_spinner_item);
		repeatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		repeatSpinner.setAdapter(repeatAdapter);
		repeatSpinner.setSelection(0);
		repeatSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Per the preview text, 0 means repeat forever and -1 means no repeat. Positions 2
				// to 4 give explicit counts of 1 to 3.
				switch ((int)arg3) {
					case 0:
						rowRepeatSpecify.setVisibility(View.GONE);
						mGifSettings.mRepeat = 0;
						break;
					case 1:
						rowRepeatSpecify.setVisibility(View.GONE);
						mGifSettings.mRepeat = -1;
						break;
					case 2:
						rowRepeatSpecify.setVisibility(View.GONE);
						mGifSettings.mRepeat = 1;
						break;    		    			    			
					case 3:
						rowRepeatSpecify.setVisibility(View.GONE);
						mGifSettings.mRepeat = 2;
						break;
					case 4:
						rowRepeatSpecify.setVisibility(View.GONE);
						mGifSettings.mRepeat = 3;
						break;
					case 5:
						// -2 marks a custom count. It shows the number row, and Apply or OK
						// replace -2 with the typed value before use.
						mGifSettings.mRepeat = -2;
						rowRepeatSpecify.setVisibility(View.VISIBLE);
						break;    				
					default:
						rowRepeatSpecify.setVisibility(View.GONE);
						mGifSettings.mRepeat = 0;
						break;
				}
				
			}
			public void onNothingSelected(AdapterView<?> arg0) {			
			}
		});
    	
		ArrayAdapter<CharSequence> resAdapter = ArrayAdapter.createFromResource(this, 
				R.array.convert_options_res_array_display, android.R.layout.simple_spinner_item);
		resAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		resSpinner.setAdapter(resAdapter);
		resSpinner.setSelection(0);
		resSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				switch ((int)arg3) {
					case 0:
						// -1 is a marker for automatic size. OK resolves it from the source width,
						// and the height is left for that step to set.
						mGifSettings.mDim.width = -1;
						break;
					case 1:
						mGifSettings.mDim.width = 176;
						mGifSettings.mDim.height = 144;
						break;
					case 2:
						mGifSettings.mDim.width = 480;
						mGifSettings.mDim.height = 360;
						break;    		    			    			
					case 3:
						mGifSettings.mDim.width = 640;
						mGifSettings.mDim.height = 360;
						break;
					case 4:
						mGifSettings.mDim.width = 640;
						mGifSettings.mDim.height = 480;
						break;
					case 5:
						mGifSettings.mDim.width = 800;
						mGifSettings.mDim.height = 600;
						break;
					case 6:
						mGifSettings.mDim.width = 960;
						mGifSettings.mDim.height = 720;
						break;
					default:
						break;
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {			
			}
		});
		
		//set initial values
        editRepeatSpecify.setInputType(InputType.TYPE_CLASS_NUMBER);
		editWidth.setInputType(InputType.TYPE_CLASS_NUMBER);
		editHeight.setInputType(InputType.TYPE_CLASS_NUMBER);
		editWidth.setText(String.valueOf(mGifWidth));
		editHeight.setText(String.valueOf(mGifHeight));

		rateSeek.setMax(300);
		// Progress is ten times the frame rate, capped at 300 (30 fps). For example, a 100 ms
		// delay gives 1000/100*10 = 100, which is 10 fps.
		rateSeek.setProgress(1000/mGifSettings.mDelay*10);
		
		btnPreview.setText("Apply");
		btnPreview.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				gifPreview.stopRendering();
		    	// Resolves the custom-repeat marker from the number box, and an empty box means
		    	// forever (0). Once replaced, the marker stays gone until the repeat spinner is
		    	// reselected.
		    	if (-2 == mGifSettings.mRepeat) {
					String tmp = editRepeatSpecify.getText().toString();
					if (tmp != null && !tmp.equals(""))
						mGifSettings.mRepeat = Integer.parseInt(tmp);
					else 
						mGifSettings.mRepeat = 0;
				}
				
				// Reverses the seek-bar mapping, and Math.max avoids dividing by zero. Progress 0
				// to 19 all yield 1000 ms, and progress 300 gives 30 fps, which is 1000/30 = 33 ms
				// with integer division.
				mGifSettings.mDelay = 1000/Math.max(1,(rateSeek.getProgress()/10));
	
				/**
				 * dimension
				 */

				// Like OK, Apply reads the two edit boxes only in the juggler profile; the pro
				// profile keeps the resolution chosen in its spinner.
				if (0 == mProfile) readSizeBoxes();
				
				// The preview is restarted with the updated settings, and the summary text is
				// rebuilt from the same object.
				gifPreview.playGif(mGifSettings);
				textPreviewSettings.setText(getPreviewSettingsStr());
				
			}
        	
        });
        		
        btnOk.setText("OK");
        btnOk.setOnClickListener(new View.OnClickListener() {
    		
            public void onClick(View v) {
            	// Rendering is stopped before settings are changed, so the preview does not read
            	// mGifSettings while it is being rewritten.
            	gifPreview.stopRendering();
            	
            	//repeat
            	if (-2 == mGifSettings.mRepeat) {
					String tmp = editRepeatSpecify.getText().toString();
					if (tmp != null && !tmp.equals(""))
						mGifSettings.mRepeat = Integer.parseInt(tmp);
					else 
						mGifSettings.mRepeat = 0;
				}
            	
            	//rate                
				mGifSettings.mDelay = 1000/Math.max(1,(rateSeek.getProgress()/10));
				Logger.d(this, "delay " + mGifSettings.mDelay);

				//dimension
				if (0 == mProfile) {
					//juggler
					readSizeBoxes();
		    		Logger.d(this, "dimension = " + "[" + mGifSettings.mDim.width + ", " + mGifSettings.mDim.height + "]");
				} else {
					// Only the automatic choice is scaled, using the source width. For example,
					// 1920x1080 becomes 480x270, 800x600 becomes 400x300, and 480x360 is kept.
					if (-1 == mGifSettings.mDim.width) {
						if (mGifWidth >= 1280) {
							mGifSettings.mDim.width = mGifWidth/4;
							mGifSettings.mDim.height = mGifHeight/4;						
						}
						else if (mGifWidth >= 640) {
							mGifSettings.mDim.width = mGifWidth/2;
							mGifSettings.mDim.height = mGifHeight/2;						
						} else {
							mGifSettings.mDim.width = mGifWidth;
							mGifSettings.mDim.height = mGifHeight;						
						}
					}
				}
				
				// The service starts only when the size check returns null. Otherwise the user
				// stays on this screen to pick another size.
				Dimension d = BitmapUtils.getMaxBitmapDimension(mGifSettings.mDim);
				if (null == d) {
					startGifGenerationService();
				} else {
					Logger.d(this, "size too large for device " + mGifSettings.mDim);
					Toast.makeText(mContext, "The max size supported by your device is " + mGifSettings.mDim, Toast.LENGTH_LONG).show();
				}
            }
            
        });
        
        btnDiscard.setText("Discard");
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	gifPreview.stopRendering();
            	// Frames are deleted only on discard. On OK they are handed to the service
            	// instead.
            	cleanUpFrames();
                finish();
            }   
        });
        
        textPreviewSettings.setText(getPreviewSettingsStr());
        
        // Look up the AdView as a resource and load a request.
        if(MainActivity.mShowAds) {
	        // Ads load only while MainActivity.mShowAds is set; once a purchase clears it, the
	        // AdView is never looked up.
	        mAdView = (AdView) this.findViewById(R.id.adView);
	        AdRequest adRequest = new AdRequest();
	        mAdView.loadAd(adRequest);
        }
        
		initCache();
		
		// Sets the initial visibility and mProfile = 0 to match the profile spinner's first entry.
		toggleProfile(0); //profile must be 0
		
	}
	
	private boolean checkPro() {
		boolean result = false;
		// Flag 0 offers a purchase and returns false. Flags 1, 2 and 3 return true, and 3 also
		// shows the trial notice. Any other value returns false silently.
		int flag = KeyUtils.checkIfPro(mContext, true);
    	if (0 == flag) {
			DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface arg0, int arg1) {
			    	// Choosing Yes sets up billing and, once setup succeeds, starts the purchase
			    	// flow.
			    	startPurchase();
			    }
			};
			
			DialogInterface.OnClickListener noButtonListener = new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface arg0, int arg1) {
			    }
			};
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Your trial period has expired, please upgrade to use the pro feature.")
					.setCancelable(false)
					.setPositiveButton("Yes", yesButtonListener)
					.setNegativeButton("No", noButtonListener);
			AlertDialog deleteFileAlert = builder.create();
			deleteFileAlert.show();
    	} else if (1 == flag) {
			//pro version
    		result = true;
		} else if (2 == flag) {
			//ultimate version
    		result = true;
		} else if (3 == flag) {
			//trial
			Toast.makeText(getApplicationContext(), getString(R.string.convert_dialog_trial_msg), Toast.LENGTH_LONG).show();
			result = true;
		}
    	return result;
	}
	
	private void startPurchase() {
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        // compute your public key and store it in base64EncodedPublicKey
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        // Setup is asynchronous, and the purchase flow is launched only from its callback after a
        // successful result.
        mHelper.startSetup(new 
                IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) 
		   {
		      if (!result.isSuccess()) {
		         Logger.d(this, "Problem setting up In-app Billing: " + result);
		         return;
		      }
		      Logger.d(this, "Setup successful..");
		      launchPurchase();
		   }});
	}
	
	private void launchPurchase() {
	      // Request code 10001 marks the purchase result, and the device id goes as the developer
	      // payload. The helper reports the outcome to mPurchaseFinishedListener via
	      // onActivityResult.
	      mHelper.launchPurchaseFlow(this, "roman10.video2gif", 10001,
	    		  mPurchaseFinishedListener, Constants.getDeviceId(mContext));
	}
	
	/**
	 * get the UI right according to the profile.
	 * @param pProfile
	 */
	private void toggleProfile(int pProfile) {
		mProfile = pProfile;
		// Profile 0 shows the grayscale toggle and size boxes. Profile 1 shows the colour and
		// resolution spinners. The same fields are hidden in the other profile.
		switch (pProfile) {
			case 0: //juggler
				textGrayScale.setVisibility(View.VISIBLE);
	        	toggleGrayscale.setVisibility(View.VISIBLE);
	    		textColor.setVisibility(View.GONE);
				textRes.setVisibility(View.GONE);
				resSpinner.setVisibility(View.GONE);
				colorSpinner.setVisibility(View.GONE);
				textWidth.setVisibility(View.VISIBLE);
				textHeight.setVisibility(View.VISIBLE);
				editWidth.setVisibility(View.VISIBLE);
				editHeight.setVisibility(View.VISIBLE);
				break;
			case 1: //pro and ultimate
				//check for eligibility
				if (!checkPro()) {
					// When the licence check fails, the UI and the spinner fall back to profile 0,
					// so mProfile never stays 1 without the check passing.
					toggleProfile(0); //juggler
					profileSpinner.setSelection(0); //juggler
					return;
				}
				
				textGrayScale.setVisibility(View.GONE);
				toggleGrayscale.setVisibility(View.GONE);
				textColor.setVisibility(View.VISIBLE);
				textRes.setVisibility(View.VISIBLE);
				resSpinner.setVisibility(View.VISIBLE);
				colorSpinner.setVisibility(View.VISIBLE);
				textWidth.setVisibility(View.GONE);
				textHeight.setVisibility(View.GONE);
				editWidth.setVisibility(View.GONE);
				editHeight.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}
	
	/**
	 * The juggler profile's width and height boxes set the size; an empty box keeps its size.
	 */
	private void readSizeBoxes() {
		String tmp = editWidth.getText().toString();
		// The boxes accept only digits, and each box is applied independently. A filled width with
		// an empty height changes only the width.
		if (!tmp.equals("")) mGifSettings.mDim.width = Integer.parseInt(tmp);
		tmp = editHeight.getText().toString();
		if (!tmp.equals("")) mGifSettings.mDim.height= Integer.parseInt(tmp);
	}
	
	private void initCache() {
		// Cached bitmaps are 320 pixels wide, with the height scaled to the frame aspect ratio.
		// For example, 640x480 frames give 320*480/640 = 240.
		mImageCache = new SimpleImageMemCache(0.2f,
				320,
				(int)(320.0*mGifHeight/mGifWidth));
		gifPreview.setImageCache(mImageCache);
	}
	
	private String getPreviewSettingsStr() {
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("Repeat: ");
		// 0 prints as Forever and -1 as No repeat. Any other value is printed as is, including the
		// -2 custom marker before it is resolved.
		if (mGifSettings.mRepeat == 0) {
			strBuilder.append("Forever");
		} else if (-1 == mGifSettings.mRepeat) {
			strBuilder.append("No repeat");
		} else
			strBuilder.append(mGifSettings.mRepeat);

		// Shows the rate derived from the seek bar with the same floor of 1 used for the delay.
		strBuilder.append("\n").append(
				"FPS: " + Math.max(1,(rateSeek.getProgress()/10)));

		strBuilder.append("\n").append(
				"Res: [" + mGifSettings.mDim.width + ", " + mGifSettings.mDim.height + "]");		
		
		return strBuilder.toString();
	}
	
    private void cleanUpFrames() {
		File file;
		// Delete results are ignored, so a frame that cannot be removed is skipped silently.
		for (int i = 0; i < mFrameList.size(); ++i) {
			file = new File(mFrameList.get(i));
			file.delete();
		}        
    }
    
    private void startGifGenerationService() {
    	//start the gif conversion service
		Intent intent = new Intent(mContext, GifGenerationService.class);
		intent.putExtra(GifGenerationService.ACTION, GifGenerationService.ACTION_START);

		// One timestamp names both the GIF and its PNG icon, so the two outputs share a base name,
		// and repeated exports of one video get distinct names.
		long fileTime = System.currentTimeMillis();
		String gifPath = Constants.getInstance(mContext).gifAniDir + mVideoName + "_" + fileTime + ".gif";
		intent.putExtra(GifGenerationService.OUTPUT_FILE_PATHS, gifPath);

		String gifIconPath = Constants.getInstance(mContext).gifIconDir	+ mVideoName + "_" + fileTime + ".png";
		intent.putExtra(GifGenerationService.OUTPUT_ICON_PATHS, gifIconPath);		

		// The frame files are still on disk when handed over, because OK never deletes them.
		intent.putStringArrayListExtra(GifGenerationService.INPUT_FILE_PATHS, mFrameList);
		intent.putExtra(GifGenerationService.GIF_SETTINGS, mGifSettings);
		
		// The activity finishes right after starting the service, so generation continues without
		// this screen.
		startService(intent);
		
		// finish current activity
		finish();    	
    }
    
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Gaining focus replays the preview with the current settings, and losing it stops the
		// render loop.
		if(hasFocus) {
			gifPreview.playGif(mGifSettings);
		}else {
			//go to background, terminate the thread
			gifPreview.stopRendering();
		}
	}

	@Override
    protected void onResume() {
		super.onResume();
		ifVisible = true;
    }
    
	@Override
    public void onPause() {
		super.onPause();
		ifVisible = false;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d(this, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	    // Results the billing helper recognises, such as request 10001, stop here; all others go
	    // to the default handling.
	    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {       
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    else {
	    	Logger.d(this, "onActivityResult handled by IABUtil.");
	    }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageCache.clearCache();
		gifPreview.clearBitmap();
		// Cleared only if no newer instance has replaced the static reference.
		if (self == this) self = null;
	}	
	
}
