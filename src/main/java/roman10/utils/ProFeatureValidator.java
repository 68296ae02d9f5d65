package roman10.utils;

/**
 * This class contains policy for whether accessing pro features, such as adds-on,
 * is valid or not. 
 */
public class ProFeatureValidator {
	/**
	 * Selects the branch in KeyUtils.checkIfPro; 1 equals ANDROID_MARKET_PRO_POLICY, so the trial
	 * check applies.
	 */
	public static final int POLICY_IN_USE = 1;
	/**
	 * Android market policy: There are 2 versions, the free with ads, and pro without ads version. 
	 */
	public static final int ANDROID_MARKET_PRO_POLICY  = 1; 
	/**
	 * China market policy: There is only one version (with ads). When it is purchased, ads are removed.
	 */
	public static final int CHINA_MARKET_PRO_WITH_ADS_POLICY = 2;
	
	/**
	 * 1 equals GOOGLE_PLAY.
	 */
	public static final int MARKET_IN_USE = 1;
	/**
	 * which market this app is released. e.g. google play, amazon etc
	 */
	public static final int AMAZON_MARKET = 2;
	/**
	 * the default release market is google play
	 */
	public static final  int GOOGLE_PLAY = 1;
}
