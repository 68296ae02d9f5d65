/*
 * Works out whether the app runs as pro and whether ads show, and keeps each answer in a static
 * field until a caller forces a recheck. Pro status comes from the static MainActivity.mShowAds
 * flag. Without it, the policy constant in ProFeatureValidator picks either a three-day trial
 * tracked in shared preferences or plain pro status. checkIfPro and checkIfShowAds keep separate
 * caches, so forcing one leaves the other unchanged.
 */
package roman10.utils;

import android.content.Context;
import android.content.SharedPreferences;

import roman10.video.videotogif.MainActivity;

public class KeyUtils {
	public static final String PREFERENCE_FILE_NAME = "roman10.video2gif.keyutils";
	public static final int PRO_STATUS_NOT_CHECKED = -1;
	public static final int PRO_STATUS_NOT_PRO = 0;
	public static final int PRO_STATUS_PRO = 1;
	public static final int PRO_STATUS_TRIAL_VALID = 2;
	public static final int PRO_STATUS_TRIAL_VALID_MSG = 3; //trial valid, display a msg alert telling people it's within the trial period
	public static final  int DAYS_FOR_TRIAL=3;
	public static final int TRIAL_SHOW_DIALOG_FREQ = 5;
	/**
	 * Cached result of checkIfPro; while it is PRO_STATUS_NOT_CHECKED the next call computes it.
	 */
	private static int proStatus = PRO_STATUS_NOT_CHECKED;
	/**
	 * Cached ad decision: -1 means not computed yet, 0 means no ads, 1 means ads.
	 */
	public static int ifShowAds = -1;
	/**
	 * Check if the app is the pro version; the result is cached unless pForce is set.
	 */
	public static int checkIfPro(Context pContext, boolean pForce) {
		// pForce skips the cache; otherwise only the first call runs the checks.
		if (pForce || PRO_STATUS_NOT_CHECKED==proStatus)
		{
			if (ifProInstalled(pContext))
			{
				proStatus=PRO_STATUS_PRO;
			}
			else
			{
				if (ProFeatureValidator.POLICY_IN_USE == ProFeatureValidator.ANDROID_MARKET_PRO_POLICY)
				{
					// This path writes preferences, so each forced check during the trial also
					// advances the trial counter.
					proStatus = checkIfWithinTrial(pContext);
				}
				else if(ProFeatureValidator.POLICY_IN_USE == ProFeatureValidator.CHINA_MARKET_PRO_WITH_ADS_POLICY)
				{
					proStatus = PRO_STATUS_PRO;
				}
			}
			
		}
		return proStatus;	
	}
	
	
	/**
	 * The first call stores the launch time and reports the trial as valid. Later calls compare
	 * against that time, and while inside the trial they bump a persisted counter.
	 */
	private static int checkIfWithinTrial(Context pContext)
	{
		int trialStatus = PRO_STATUS_TRIAL_VALID;
		SharedPreferences pref = pContext.getSharedPreferences(PREFERENCE_FILE_NAME, 0);
		SharedPreferences.Editor editor = pref.edit();
		Long date_firstlaunch3 = pref.getLong("date_firstlaunch3", 0);
		// 0 means no first-launch time has been stored yet.
		if (date_firstlaunch3 == 0)
		{
			editor.putLong("date_firstlaunch3", System.currentTimeMillis());
			editor.commit();
		}
		else
		{
			// Trial length is 1000*60*60*24*3 = 259,200,000 ms; the long literal makes the whole
			// product long arithmetic.
			if ( System.currentTimeMillis() >= date_firstlaunch3 +1000l*60*60*24*DAYS_FOR_TRIAL)
			{
				trialStatus = PRO_STATUS_NOT_PRO;
			}
			else
			{
				//check if we need to alert to show remaining days for trial
				long pro_trial_count = pref.getLong("pro_trial_count", 0)+1;
				editor.putLong("pro_trial_count", pro_trial_count);
				editor.commit();
				// With a frequency of 5, counts 5, 10, 15 and so on return the message status, and
				// the count carries across app restarts.
				if (pro_trial_count % TRIAL_SHOW_DIALOG_FREQ == 0)
					trialStatus = PRO_STATUS_TRIAL_VALID_MSG;
			}
		}
		return trialStatus;
	}
	
	public static int checkIfShowAds(Context pContext, boolean pForce) {
		// Cached the same way as checkIfPro but separately: 0 when pro, 1 otherwise, with no trial
		// check.
		if (pForce || -1 == ifShowAds)
		{
			if (ifProInstalled(pContext))
			{
				ifShowAds = 0;
			}
			else
			{
				ifShowAds = 1;
			}
			
		}
		return ifShowAds;
	}


	/**
	 * Pro here simply means the ads flag in MainActivity is off.
	 */
	private static boolean ifProInstalled(Context pContext) {
		return !MainActivity.mShowAds;
	}
}
