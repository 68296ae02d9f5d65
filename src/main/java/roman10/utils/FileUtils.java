package roman10.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtils {

    /******************************
     * check the size and generate a string
     * 
     * @param f
     * @return String eg 100KB 3MB etc
     */
    static public String getFileSizeHuman(File f) {
        // The thresholds are strict. Exactly 1024 bytes prints "1024B", and 1536 prints "1.50KB".
        // The default locale may format the decimal separator as a comma.
        long size = f.length();
        if (size > 1024 * 1024) {
            return String.format("%.2fMB", size / (1024. * 1024.));
        } else if (size > 1024) {
            return String.format("%.2fKB", size / 1024.);
        } else {
            return String.format("%dB", size);
        }

    }
    
    /******************************
     * retrieve all files in a dir with specified extension
     * 
     * @param pPath the directory
     * @param pExt the extension
     * @return an array list of path, null if the directory doesn't exist
     */
    public static ArrayList<String> getAllFiles(String pPath, String pExt) {
        File dir = new File(pPath);
        
        ArrayList<String> paths = null;
        
        // A missing path or a non-directory returns null, while a directory with no matches
        // returns an empty list.
        if(dir.exists() && dir.isDirectory()) {

            paths = new ArrayList<String>();
            
            for (File aFile : dir.listFiles()) {
                // endsWith is case-sensitive and needs no dot, so "gif" would also match "xgif".
                if (aFile.isFile() && aFile.getName().endsWith(pExt)) {
                    paths.add(aFile.getAbsolutePath());                  
                }
            }

        }        
        return paths;
    }
    
    /******************************
     * retrieve all files in a dir, newest first, with specified extension
     * 
     * @param pPath the directory
     * @param pExt the extension
     * @return an array list of path, null if the directory doesn't exist
     */
    public static ArrayList<String> getAllFilesByDate(String pPath, String pExt) {
        File dir = new File(pPath);
        
        ArrayList<String> paths = null;
        
        if(dir.exists() && dir.isDirectory()) {

            paths = new ArrayList<String>();
            
            File[] files = dir.listFiles();   
            // Sorting runs before filtering, so folders and non-matching files are sorted too.
            Arrays.sort(files, new Comparator<File>(){
                public int compare(File f1, File f2)
                {
                    // Multiplying by -1 reverses the ascending order, so the newest file comes
                    // first. Arrays.sort on objects is stable, so files with equal times keep
                    // their listing order.
                    return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified())* -1;
                } });            
            
            for (File aFile : files) {
                if (aFile.isFile() && aFile.getName().endsWith(pExt)) {
                    paths.add(aFile.getAbsolutePath());                  
                }
            }

        }        
        return paths;
    }
    
    /**
     * Helper to add a video file to the device media store
     */
    private void addFileToDeviceDB(Context context, File outFile, String fileType) {
        try {
            long fileSize = outFile.length();
            String mimeType = "video/" + fileType;
            ContentValues values = new ContentValues();
            // The Images.Media column constants come from MediaColumns, so they name the same
            // columns in the Video table.
            values.put(MediaStore.Images.Media.DATA, outFile.getAbsolutePath());
            values.put(MediaStore.Images.Media.TITLE, outFile.getName());
            values.put(MediaStore.Images.Media.SIZE, fileSize);
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            ContentResolver cr = context.getContentResolver();
            cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
             Logger.e(this, "addFileToDeviceDB error");
        }
    }    
    
}
