/*
 * Classifies a file name by its lowercased extension, using two static sets filled once from
 * string-array resources of video and video-with-audio endings. The video-with-audio set is
 * checked first, then video, then .gif; anything else, or a name without a dot, is FILE_OTHER.
 */
package roman10.utils;

import android.content.Context;

import java.util.HashSet;

import roman10.model.FILE_FOLDER_TYPE;
import roman10.video.videotogif.R;

/**
 * a singleton class to check between different file types
 */
public class FileTypeChecker {
    
    private static FileTypeChecker mInstance = null;
    /**
     * Static and filled only while null, so every later instance reuses the entries read the first
     * time.
     */
    private static HashSet<String> videoExtsSet = null;
    private static HashSet<String> videoAudioExtsSet= null;
    
    public FileTypeChecker(Context pContext){
      /* dedicated extension sets for video and video+audio
       * */
      if(null == videoExtsSet){
        String[] videoExts = 
          pContext.getResources().getStringArray(R.array.fileEndingVideo);
        videoExtsSet = new HashSet<String>();
        for(int i=0; i<videoExts.length; i++){
          videoExtsSet.add(videoExts[i]);
        }
      }
      
      if(null == videoAudioExtsSet){
        String[] videoAudioExts = 
          pContext.getResources().getStringArray(R.array.fileEndingVideoAudio);
        videoAudioExtsSet = new HashSet<String>();
        for(int i=0; i<videoAudioExts.length; i++){
          videoAudioExtsSet.add(videoAudioExts[i]);
        }        
      }
    }    
      
    public static FileTypeChecker getInstance(Context pContext){
      if(null == mInstance){
        mInstance = new FileTypeChecker(pContext);
      }
      return mInstance;
    }
    
    public FILE_FOLDER_TYPE checkFileExt(String pFileName){
      int extSt = pFileName.lastIndexOf(".");
      if(-1 == extSt){ //not found
        return FILE_FOLDER_TYPE.FILE_OTHER;
      }else{
        // The extension runs from the last dot and keeps it, so Clip.MP4 gives .mp4; resource
        // entries must include the dot to match.
        String ext = pFileName.toLowerCase().substring(extSt);
        FILE_FOLDER_TYPE fileType = FILE_FOLDER_TYPE.FILE_OTHER;
        if(videoAudioExtsSet.contains(ext)){
          fileType = FILE_FOLDER_TYPE.FILE_VIDEO_AUDIO;
        }else if(videoExtsSet.contains(ext)){
          fileType = FILE_FOLDER_TYPE.FILE_VIDEO;
        }else if(ext.equals(".gif")){
          fileType = FILE_FOLDER_TYPE.FILE_GIF;
        }else{
          fileType = FILE_FOLDER_TYPE.FILE_OTHER;
        }
        return fileType;
      }
    }

}
