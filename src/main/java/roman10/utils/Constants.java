/*
 * Holds app-wide constants, message codes and names, plus one lazily created instance that makes
 * and records three working folders under external storage. getDeviceId picks an identifier from
 * ANDROID_ID, then a UUID stored through PreferenceSettings, then a new random UUID that it stores
 * for later calls.
 */
package roman10.utils;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import com.actionbarsherlock.R;

import java.io.File;
import java.util.UUID;

public class Constants {
  /**
   * Created by the first getInstance call and then reused; later calls ignore the Context they
   * pass.
   */
  private static Constants mInstance = null;
  public static final int GIFS_PER_SECOND = 3;
  public static final int MAX_GIFS = 100;
  public static final int GIF_MAX_SECONDS = 30;
  public static final int GIF_DELAY_DEFAULT = 100;
  
  public static final int UPDATE_SAMPLING_PROGRESS = 12;
  
  public static final int UPDATE_CONVERSION_STATUS_SUCCESS_ID = 1;
  public static final int UPDATE_CONVERSION_STATUS_FAIL_ID = 2;
  public static final int UPDATE_CONVERSION_STATUS_INTERRUPT_ID = 3;
  public static final int UPDATE_CONVERSION_ERROR_NOTIFY = 4;
  public static final int UPDATE_CONVERSION_NOTIFY_CONTINUE = 5;
  
  public static final String THUMB_CACHE_DIR_NAME = "thumb";
  public static final String GIF_PREVIEW_CACHE_DIR_NAME = "preview";
  
  public static final String MAIN_ACTIVITY_INIT_TAB = "MAIN_ACTIVITY_INIT_TAB";
  
  /**
   * Not final, so the theme can be reassigned while the app runs.
   */
  public static int THEME = R.style.Theme_Sherlock_Light_DarkActionBar;
  
  public static final String APP_TITLE = "Android Video to Gif";
  public static final String APP_PNAME = "roman10.video.videotogif";
  public static final String ANDROID_MARKET_URL = "market://details?id=" + APP_PNAME;
  public static final String VIDEO_EXTRACTION_PATH = "VIDEO_EXTRACTION_PATH";
  public static final String FOLDER_BROWSER_PICKED_PATH = "FOLDER_BROWSER_PICKED_PATH";
  
  public String gifImageDir;
  public String gifAniDir;
  public String gifIconDir;
  
  public Constants(Context pContext) {
    // Without mounted storage only a toast is shown, and all three directory fields stay null.
    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
      Toast.makeText(pContext, "No external storage is available!", Toast.LENGTH_LONG).show();
    }else{
        gifImageDir = Environment.getExternalStorageDirectory() + 
            "/video2gif/tmp/";
      File gifImageFile = new File(gifImageDir);
      // mkdirs also creates the shared video2gif parent folder when it is missing.
      if(!gifImageFile.exists())
        gifImageFile.mkdirs();
      
      gifAniDir = Environment.getExternalStorageDirectory() + 
            "/video2gif/ani/";
      File gifAniFile = new File(gifAniDir);
      if(!gifAniFile.exists())
        gifAniFile.mkdirs();
      
      gifIconDir = Environment.getExternalStorageDirectory() + 
          "/video2gif/icon/";
      File gifIconFile = new File(gifIconDir);
      if(!gifIconFile.exists())
        gifIconFile.mkdirs();
    }
    
  }
  
  public static Constants getInstance(Context pContext) {
    if(null == mInstance){
      mInstance = new Constants(pContext);
    }
    return mInstance;
  }
  
  /*
   * get a unique ID for this device
   */
  public static String getDeviceId(Context pContext) {
    
    //try to get android ID first   
    String android_id = Settings.Secure.getString(pContext.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
    
    // An empty ANDROID_ID is handled the same as a missing one.
    if(null == android_id || android_id.equals("")) {
      //then try to get the stored UUID
      android_id = PreferenceSettings.getDeviceUUID(pContext);
      // When no UUID has been stored yet, a random one is made and saved, so later calls on this
      // device return the same id.
      if(android_id.equals("")) {
        //then create a UUID
        android_id = UUID.randomUUID().toString();
        PreferenceSettings.setDeviceUUID(pContext, android_id);
      }
    }
    return android_id;
  }
  
}
