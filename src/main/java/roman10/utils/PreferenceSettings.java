/*
 * Reads and writes app settings in one private SharedPreferences file: the first-launch flag, the
 * initial tab, the saved index and top offset for the video and gif tabs, and a device UUID
 * string. Each getter opens the file and returns a default when its key is missing. Each setter
 * writes one key with a synchronous commit and logs the new value.
 */
package roman10.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceSettings {
	private static final String GIF_TAB_TOP = "GIF_TAB_TOP";
	private static final String GIF_TAB_IDX = "GIF_TAB_IDX";
	private static final String VIDEO_TAB_TOP = "VIDEO_TAB_TOP";
	private static final String VIDEO_TAB_IDX = "VIDEO_TAB_IDX";
	private static final String INIT_TAB = "INIT_TAB";
	private static final String FIRST_LAUNCH = "FIRST_LAUNCH";
	private static final String DEVICE_UUID = "DEVICE_UUID";
	/**
	 * This file is separate from the one KeyUtils uses, so the two sets of keys never collide.
	 */
	private static final String PREFERENCE_FILE_NAME = "roman10.video.videotogif.prefsettings";
	
	public static boolean getFirstLaunch(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install reads as a first launch until false is stored.
		return pref.getBoolean(FIRST_LAUNCH, true);
	}
	
	public static void setFirstLaunch(Context context,boolean pFirstLaunch)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(FIRST_LAUNCH, pFirstLaunch);
		// commit writes to disk on the calling thread before it returns.
		editor.commit();
	}
	
	public static int getInitTab(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		// Returns 0 until setInitTab has stored a value.
		return pref.getInt(INIT_TAB, 0);		
	}
	
	public static void setInitTab(Context context,int pInitTab)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(INIT_TAB, pInitTab);
		editor.commit();
		// The tag is the literal text "this", because a static method has no instance to name.
		Logger.d("this", "setInitTab " + pInitTab);
	}
	
	public static int getVideoTabIndex(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		// Stored apart from VIDEO_TAB_TOP; each setter updates only its own key.
		return pref.getInt(VIDEO_TAB_IDX, 0);	
	}
	
	public static void setVideoTabIndex(Context context, int pIndex)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(VIDEO_TAB_IDX, pIndex);
		editor.commit();	
		Logger.d("this", "set video tab index " + pIndex);
	}
	
	public static int getVideoTabTop(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		// Returns 0 when no offset has been saved.
		return pref.getInt(VIDEO_TAB_TOP, 0);	
	}
	
	public static void setVideoTabTop(Context context, int pTop)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(VIDEO_TAB_TOP, pTop);
		editor.commit();	
		Logger.d("this", "set video tab top " + pTop);
	}
	
	public static int getGifTabIndex(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		// Stored apart from GIF_TAB_TOP and from the video tab keys.
		return pref.getInt(GIF_TAB_IDX, 0);	
	}
	
	public static void setGifTabIndex(Context context, int pIndex)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(GIF_TAB_IDX, pIndex);
		editor.commit();	
		Logger.d("this", "set gif tab index " + pIndex);
	}
	
	public static int getGifTabTop(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return pref.getInt(GIF_TAB_TOP, 0);	
	}
	
	public static void setGifTabTop(Context context, int pTop)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(GIF_TAB_TOP, pTop);
		editor.commit();	
		Logger.d("this", "set gif tab top " + pTop);
	}
	
	public static String getDeviceUUID(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		// Returns an empty string, not null, when no UUID is stored.
		return pref.getString(DEVICE_UUID, "");
	}
	
	public static void setDeviceUUID(Context context, String pUUID)
	{
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(DEVICE_UUID, pUUID);
		editor.commit();	
		// The full UUID value goes to the debug log.
		Logger.d("this", "set device UUID " + pUUID);
	}
	
	
}
