/*
 * Runs GIF generation as a started Android service: an ACTION_START intent supplies frame image
 * paths, output and icon paths and a GifSettings, and an ACTION_STOP intent requests cancellation.
 * onStart stores those extras in fields, puts up a foreground progress notification and launches
 * CreateGifTask. The task decodes each frame, feeds it to AnimatedGifEncoder, writes a PNG icon
 * from the first frame and then, unless mColors disables it, hands the GIF to the native
 * GifProcessor for color reduction. Progress flows to MainActivity and to one progress
 * notification; onPostExecute posts a result notification, empties the temporary frame folder and
 * stops the service, whose onDestroy releases the wake lock taken on the first start.
 */
package roman10.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import roman10.bitmapcache.ImageResizer;
import roman10.gif.AnimatedGifEncoder;
import roman10.gif.GifProcessor;
import roman10.gif.GifSettings;
import roman10.utils.Constants;
import roman10.utils.Logger;
import roman10.video.videotogif.MainActivity;
import roman10.video.videotogif.R;

public class GifGenerationService extends Service
{
    /**
     * Also used as the wake lock tag.
     */
    private static final String TAG = "roman10.service.GifGenerationService";
    private PowerManager.WakeLock mWl;
    //notification
    private NotificationManager mNm;
    // Status bar notification
    private Notification progressNotification;

    /**
     * One notification id shared by startForeground, each progress update and
     * cancelNotifyProgressOnStatusBar, so progress always replaces a single entry.
     */
    private static final int UPDATE_GIF_GEN_PROGRESS = 22;
    public static final String ACTION = "BG_SERVICE_ACTION";
    public static final int ACTION_START = 0;
    public static final int ACTION_STOP = 1;
    public static final String INPUT_FILE_PATHS = "INPUT_FILE_PATHS";
    public static final String OUTPUT_FILE_PATHS = "OUTPUT_FILE_PATHS";
    public static final String OUTPUT_ICON_PATHS = "OUTPUT_ICON_PATHS";
    public static final String GIF_SETTINGS = "GIF_SETTINGS";
    /**
     * Static flag set true in onPreExecute and false in onPostExecute, readable from other classes
     * while a task is in progress.
     */
    public static boolean ifRunning = false;
    /**
     * Paths of the frame images to encode, in order; passed to CreateGifTask as its frame list.
     */
    private ArrayList<String> mInputFilePath;
    private String mOutputFilePath;
    private String mOutputIconPath;
    private GifSettings mGifSettings;
    private CreateGifTask mGifGenTask;
    private Context mContext;

    @Override
    public IBinder onBind(Intent intent)
    {
        // No binding is offered; the service works only through start intents.
        return null;
    }

    // status: 0 = fail, 1 = success, 2 = cancelled
    private void notifyOnStatusBar(String pLastVideoName, int status)
    {
        // Builds a one-shot result notification that clears when tapped; its text is whatever name
        // the caller passes, which onPostExecute gives as the full output path.
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nm = (NotificationManager) getSystemService(ns);

        int icon;
        CharSequence tickerText;
        if (status == 0)
        {
            icon = R.drawable.noti_fail;
            tickerText = "Gif generation fail";
        }
        else if (status == 1)
        {
            icon = R.drawable.noti_success;
            tickerText = "Gif generation successful";
        }
        else
        {
            icon = R.drawable.noti_cancel;
            tickerText = "Gif generation cancelled";
        }

        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        Context context = getApplicationContext();
        CharSequence contentTitle;
        CharSequence contentText;
        if (status == 1)
        {
            contentTitle = "Gif generation successful";
            contentText = pLastVideoName;
        }
        else if (status == 0)
        {
            contentTitle = "Gif generation fail";
            contentText = pLastVideoName;
        }
        else
        {
            contentTitle = "Gif generation cancelled";
            contentText = pLastVideoName;
        }

        Intent notificationIntent;
        
        if (status == 1)
        {
            notificationIntent = new Intent(context, MainActivity.class);
            // Only success adds the tab extra 2 to MainActivity's launch intent; failure and
            // cancel open the activity plain.
            notificationIntent.putExtra(Constants.MAIN_ACTIVITY_INIT_TAB, 2);
        }
        else if (status == 0)
        {
            notificationIntent = new Intent(context, MainActivity.class);
        }
		// cancelled
		else
		{
			notificationIntent = new Intent(context, MainActivity.class);
		}

        // FLAG_UPDATE_CURRENT: the progress notification's intent to MainActivity matches this one
        // but for the extras, and without the flag its old extras would be kept.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A status other than 0, 1 or 2 gets the cancelled icon and text above, but none of the
        // notify calls below match it, so nothing is posted.
        notification.setLatestEventInfo(context, contentTitle, contentText,
                contentIntent);

		// Send the notification, one id per status.
        if (status == 1)
            nm.notify(Constants.UPDATE_CONVERSION_STATUS_SUCCESS_ID, notification);
        else if (status == 0)
            nm.notify(Constants.UPDATE_CONVERSION_STATUS_FAIL_ID, notification);
        else if (status == 2)
            nm.notify(Constants.UPDATE_CONVERSION_STATUS_INTERRUPT_ID, notification);
    }

    /**
     * Refills the progressNotification built by notifyProgressOnStatusBar with text such as 12/40
     * and reposts it under the same id, so the entry changes in place; it depends on that
     * notification already existing.
     */
    private void updateProgressOnStatusBar(String pFilePath, int pProgress, 
    		int pTotalFrames)
    {
        
        CharSequence notiTitle = "Generating " + pFilePath;
        StringBuffer lStrBuf = new StringBuffer();
        lStrBuf.append(String.valueOf(pProgress) + "/" + String.valueOf(pTotalFrames));

        Intent notificationIntent = new Intent(mContext,
        MainActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
        notificationIntent, 0);

        progressNotification.setLatestEventInfo(mContext, notiTitle,
        lStrBuf.toString(), contentIntent);

        mNm.notify(UPDATE_GIF_GEN_PROGRESS, progressNotification);
    }

    /**
     * Creates the progress notification object without posting it; onStart then gives it to
     * startForeground, which shows it, starting as 0/0 because onStart passes zeros.
     */
    private void notifyProgressOnStatusBar(String pFilePath, int pProgress,
    		int pTotalFrames)
    {
        CharSequence notiTitle = "Generating " + pFilePath;
        int icon = R.drawable.noti;
        long when = System.currentTimeMillis();
        progressNotification = new Notification(icon, null,
                when);

        progressNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        // fixed timestamp keeps the ongoing notification in place while it is updated
        long wn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            wn = -9223372036854775707L;
        }
        else
        {
            wn = 9223372036854775707L;
        }
        progressNotification.when = wn;

        StringBuffer lStrBuf = new StringBuffer();
        lStrBuf.append(String.valueOf(pProgress) + "/" + String.valueOf(pTotalFrames));

        Intent notificationIntent = new Intent(mContext,
        MainActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
        notificationIntent, 0);

        progressNotification.setLatestEventInfo(mContext, notiTitle,
        lStrBuf.toString(), contentIntent);
    }

    private void cancelNotifyProgressOnStatusBar()
    {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager nm = (NotificationManager) getSystemService(ns);
        // Removes the progress entry by its shared id.
        nm.cancel(UPDATE_GIF_GEN_PROGRESS);
    }

    @Override
    public void onStart(Intent intent, int startid)
    {
        Logger.i(this, "onStart");
        // The application context is kept because the task and the notification helpers use it
        // after onStart returns.
        mContext = getApplicationContext();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while frames are encoded in the background.
        // It is taken once; the service stops itself when its work ends, and onDestroy releases it.
        if (mWl == null)
        {
            mWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWl.acquire();
        }
        
        mNm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Intents without extras are rejected before any action is read; the wake lock above has
        // already been taken by then.
        if (intent == null || intent.getExtras() == null)
        {
            Logger.e(this, "abnormal intent received at " + TAG);
            return;
        }
        // A missing ACTION extra falls back to ACTION_STOP, so only an explicit ACTION_START value
        // starts a conversion.
        if (intent.getExtras().getInt(ACTION, ACTION_STOP) == ACTION_START)
        {
            // One task at a time: the running task reads the fields below, so a second start must
            // not replace them. onPostExecute resets the field to null so a later start can run.
            if (mGifGenTask != null)
            {
                Logger.e(this, "a gif generation task is already running");
                return;
            }
            mInputFilePath = intent.getExtras().getStringArrayList(INPUT_FILE_PATHS);
            mOutputFilePath = intent.getExtras().getString(OUTPUT_FILE_PATHS);
            mOutputIconPath = intent.getExtras().getString(OUTPUT_ICON_PATHS);
            // The sender must put a GifSettings parcelable under this key, or the cast throws.
            mGifSettings = (GifSettings)intent.getExtras().get(GIF_SETTINGS);

            // Passes only the file name: for a/b/clip.gif the title becomes clip.gif, and a path
            // with no slash gives -1 + 1 = 0, the whole string.
            notifyProgressOnStatusBar(mOutputFilePath
            		.substring(mOutputFilePath.lastIndexOf("/")+1), 0, 0);

            // startForeground needs the notification built just above, which is why
            // notifyProgressOnStatusBar runs first.
            this.startForeground(UPDATE_GIF_GEN_PROGRESS, progressNotification);

            startGifGenTask();
            Logger.i(this, "start generation service");
        }
        else
        {
            // The toast shows whether or not a task was running; with no task, stopGifTask only
            // stops the service.
            stopGifTask();
            Toast.makeText(mContext, "GIF generation stopped!",
            Toast.LENGTH_SHORT).show();
            Logger.i(this, "stop generation task");
        }
        
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "service destroyed");
        // mWl is assigned in onStart, so this release depends on onStart having run at least once.
        mWl.release();
    }

    private void startGifGenTask()
    {
        // onStart has returned before this while a task runs
        mGifGenTask = new CreateGifTask(mInputFilePath);
        // execute runs onPreExecute on the main thread, then doInBackground on a worker thread.
        mGifGenTask.execute();
    }

    private void stopGifTask()
    {
        if (mGifGenTask == null)
        {
            Logger.e(this, "GIF generation task is null");
            stopSelf();
        }
        else
        {
            // Cancelling only raises the flag; the loop completes its current frame, and
            // onPostExecute later reports the cancel and stops the service.
            mGifGenTask.cancelTask();
            // Passing true removes the foreground state together with the progress notification
            // tied to it.
            this.stopForeground(true);
            cancelNotifyProgressOnStatusBar();
        }
    }

    /**
     * Encodes the frame files into a GIF in the background.
     */
    private class CreateGifTask extends AsyncTask<Void, Integer, Void>
    {

        /**
         * The same list object held in mInputFilePath; its size is the progress total.
         */
        private ArrayList<String> mFrameList;
        // set on the main thread, read by the frame loop in the background
        private volatile boolean mCancel;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible there.
         */
        private boolean mFail;
        /**
         * File name part of the output path, used as the progress notification title.
         */
        private String mOutputFileName;
        
        CreateGifTask(ArrayList<String> pFrameList)
        {
            mFrameList = pFrameList;
            mCancel = false;
        }

        @Override
        protected void onPreExecute()
        {
        	// Runs on the main thread before doInBackground, so ifRunning is already true when the
        	// first frame is encoded.
        	ifRunning = true;
            // MainActivity.self may be null when no activity instance is alive, so every use in
            // this task checks it first.
            if (MainActivity.self != null)
                MainActivity.self.setSupportProgressBarVisibility(true);
            
            mOutputFileName = mOutputFilePath.substring(mOutputFilePath.lastIndexOf("/")+1);
        }

        void cancelTask()
        {
            mCancel = true;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            File gifFile = new File(mOutputFilePath);
            FileOutputStream gifStream;
            try
            {
                // Opening the stream first means an unwritable path fails with
                // FileNotFoundException before any frame is decoded.
                gifStream = new FileOutputStream(gifFile);
                AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                encoder.setWaterMarkString("Android Video2Gif");
                encoder.start(gifStream);
                encoder.setDelay(mGifSettings.mDelay);
                encoder.setRepeat(mGifSettings.mRepeat);
                // mCancel is checked before each frame, so a stop request takes effect between
                // frames, never inside one.
                for (int i = 0; i < mFrameList.size() && !mCancel; i++)
                {
                    // Each frame is decoded as RGB_565, sampled toward the target size; addFrame
                    // returning false is turned into an IOException so the catch below marks the
                    // run failed.
                    Bitmap bmp = ImageResizer.decodeSampledBitmapFromFileRGB565
                    (mFrameList.get(i), mGifSettings.mDim.width, mGifSettings.mDim.height);
                    if (!encoder.addFrame(bmp)) throw new IOException("cannot write frame " + i);
                    // The icon comes from the first frame only, 120 pixels wide with its height
                    // scaled from the settings: 320x240 gives 240 * 120 / 320 = 90. mDim.width
                    // must be nonzero for that integer division.
                    if (i == 0)
                    {
                        //confirm it is grayscale
                        if (-100 == mGifSettings.mColors)
                        {
                            Bitmap iconBmp = ImageResizer
                                    .decodeSampledBitmapFromFileRGB565(
                                            mFrameList.get(i), 120,
                                            mGifSettings.mDim.height * 120 / mGifSettings.mDim.width);
                            Bitmap bmpGrayscale = Bitmap.createBitmap(
                            		120, mGifSettings.mDim.height * 120 / 
                            		mGifSettings.mDim.width, 
                            		Bitmap.Config.RGB_565);
                            Canvas c = new Canvas(bmpGrayscale);
                            Paint paint = new Paint();
                            ColorMatrix cm = new ColorMatrix();
                            // Saturation 0 turns the color matrix into a grayscale filter, so the
                            // icon matches a grayscale GIF.
                            cm.setSaturation(0);
                            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
                            paint.setColorFilter(f);
                            c.drawBitmap(iconBmp, 0, 0, paint);
                            File iconFile = new File(mOutputIconPath);
                            FileOutputStream fstream = new FileOutputStream(iconFile);
                            // PNG is lossless, so the quality value 100 has no effect on the
                            // output.
                            bmpGrayscale.compress(Bitmap.CompressFormat.PNG, 100,
                            		fstream);
                            fstream.close();
                            iconBmp.recycle();
                            bmpGrayscale.recycle();
                        }
                        else
                        {
                            File iconFile = new File(mOutputIconPath);
                            FileOutputStream fstream = new FileOutputStream(iconFile);
                            Bitmap iconBmp = ImageResizer
                                    .decodeSampledBitmapFromFileRGB565(
                                            mFrameList.get(i), 120,
                                            mGifSettings.mDim.height * 120
                                                    / mGifSettings.mDim.width);
                            iconBmp.compress(Bitmap.CompressFormat.PNG, 100, fstream);
                            fstream.close();
                            iconBmp.recycle();
                        }
                    }
                    // Frees each frame's pixels before the next frame is decoded.
                    bmp.recycle();
                    // Reports a 1-based count: after frame index 0 the UI sees 1 of N.
                    publishProgress(i + 1);
                }
                // finish is also reached after a cancel, so a cancelled run still finalizes the
                // frames written so far.
                if (!encoder.finish()) throw new IOException("cannot finish " + mOutputFilePath);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before IOException because it is a subclass; the
                // reverse order would not compile.
                e.printStackTrace();
                mFail = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                mFail = true;
            }
            // A write error fails the GIF: onPostExecute reports it, with no post-processing.
            if (mFail) return null;
            
            // Builds the native arguments. For example, mColors 64 gives "-b <path> --colors 64".
            // This step runs after encoding whether it finished or was cancelled.
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("-b ").append(mOutputFilePath).append(" ");
            
            boolean ifProc = true;
            // -100 selects a gray colormap, so the arguments become -b <path> --use-colormap gray.
            if (-100 == mGifSettings.mColors)
            {
            	strBuilder.append("--use-colormap gray");
            }
            // other non-positive values skip the color post-processing
            else if (mGifSettings.mColors <= 0)
            {
            	ifProc = false;
            }
            else
            {
            	strBuilder.append("--colors " + mGifSettings.mColors);
            }
            if (ifProc)
            {
            	// The native call's return value is not used; the reported status comes only from
            	// the encoding steps.
            	GifProcessor gifProcessor = new GifProcessor();
            	gifProcessor.naMain(strBuilder.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // Runs on the main thread with the count passed to publishProgress.
            int numOfFramesSoFar = progress[0];
        	if (MainActivity.self != null && MainActivity.self.ifVisible)
        	{
        		// Integer percent: 7 of 20 frames gives 7 * 100 / 20 = 35. An empty list never
        		// publishes, so the size is never 0 here.
        		MainActivity.self.mProgress = numOfFramesSoFar * 100 / mFrameList.size();
        		// The activity is updated only while it is visible, but the notification below is
        		// updated every time.
        		MainActivity.self.mHandler.post(MainActivity.self.mProgressRunner);
        	}
        	//status bar notification
        	updateProgressOnStatusBar(mOutputFileName, numOfFramesSoFar, mFrameList.size());
        }

        @Override
        protected void onPostExecute(Void result)
        {
        	System.gc();
            // Reported as cancelled (2), failed on a write error (0) or successful (1).
            if (mCancel)
            {
            	notifyOnStatusBar(mOutputFilePath, 2);
            }
            else if (mFail)
            {
            	notifyOnStatusBar(mOutputFilePath, 0);
            }
        	else
        	{
        		notifyOnStatusBar(mOutputFilePath, 1);
        	}
        	//clear the temp frame dir
        	File tmpDir = new File(Constants.getInstance(mContext).gifImageDir);
        	// listFiles returns null when the folder is missing or is not a directory, hence the
        	// check; each delete result is ignored, and a non-empty subfolder stays in place.
        	File[] tmpFiles = tmpDir.listFiles();
        	if (tmpFiles != null)
        	{
        		for (File tmpF : tmpFiles)
        			tmpF.delete();
        	}
        	// mGifGenTask is still set here, so stopGifTask takes its cancel branch and removes
        	// the foreground progress notification; the flag it raises comes after the status
        	// above was chosen, so the reported result does not change.
        	stopGifTask();
        	mGifGenTask = null;
            if (MainActivity.self != null)
                MainActivity.self.setSupportProgressBarVisibility(false);
            ifRunning = false;
            if (MainActivity.self != null && MainActivity.self.ifVisible)
            {
            	MainActivity.self.toggleCancel(0);
            }
            // the work is done: the service ends, and onDestroy releases the wake lock
            stopSelf();
        }
    }
}
