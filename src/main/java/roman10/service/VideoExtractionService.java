/*
 * Samples frames from a video as a started Android service. An intent whose ACTION extra is
 * ACTION_START carries a file path, start and end positions and a sampling frequency; onStart
 * stores them, posts a foreground progress notification and launches a SamplingTask, and any other
 * ACTION value stops the task. The task sets up the native sampler on the main thread, writes
 * evenly spaced frames as numbered PNG files in a background loop, and reports progress to the
 * notification and to MainActivity. When it ends it either opens GifEditActivity with the frame
 * list or posts a notification that does, then stops the service. mSamplingTask marks whether a
 * task is live, and a wake lock is held from the first start until onDestroy.
 */
package roman10.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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

import roman10.model.Dimension;
import roman10.utils.BitmapUtils;
import roman10.utils.Constants;
import roman10.utils.Logger;
import roman10.utils.PreferenceSettings;
import roman10.video.videotogif.GifEditActivity;
import roman10.video.videotogif.MainActivity;
import roman10.video.videotogif.R;
import roman10.video.videotogif.VideoEditActivity;

public class VideoExtractionService extends Service {
	/**
	 * Intent extra keys: ACTION holds ACTION_START or ACTION_STOP, and the three CONVERSION keys
	 * hold the start position, end position and frames per second read in onStart.
	 */
	public final static String ACTION = "BG_SERVICE_ACTION";
	public final static String CONVERSION_STIMES = "SAMSS";
	public final static String CONVERSION_ETIMES = "SAMES";
	public final static String CONVERSION_FRAME_FREQ = "FRFR";
	public final static int ACTION_START = 0;
	public final static int ACTION_STOP = 1;
	
	private NotificationManager mNm;
	private PowerManager.WakeLock mWl;
	private static final String TAG = "roman10.service.VideoExtractionService";
	private Context mContext;
	private SamplingTask mSamplingTask;
	/**
	 * Static so other classes can read it; true from onPreExecute until onPostExecute of the
	 * current task.
	 */
	public static boolean ifRunning = false;
	/**
	 * Built by notifyProgressOnStatusBar and reused by updateProgressOnStatusBar, so the
	 * foreground notification keeps one object and one ID.
	 */
	private Notification progressNotification;
	
	private String mInputFilePath;
	private int mSTimeS;
	private int mETimeS;
	private int mFrameFreq; //frame per second

	static {
    	// Runs once at class initialisation, before any native method below can be called; if a
    	// library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class fails to
    	// load.
    	System.loadLibrary("avutil-52");
    	System.loadLibrary("avcodec-55");
    	System.loadLibrary("avformat-55");
    	System.loadLibrary("swscale-2");
    	System.loadLibrary("sampler");
    }

	private native static int sampler_naInit(String videoFileName);
	private native static int[] sampler_naGetVideoRes();
	private native static int sampler_naGetDuration();
	private native static int sampler_naGetFrameCount(int pStartTime, int pEndTime);
	private native static int sampler_naPrepareDisplay(Bitmap pBitmap, int pWidth, int pHeight, int pStartTime);
	private native static int sampler_naGetVideoFrame(int pFrameNum);
	private native static int sampler_naFinish(Bitmap pBitmap);
	private native static int sampler_naGetFrameRate();
	
	@Override
	public IBinder onBind(Intent arg0) {
		// The service is driven only through onStart; returning null refuses binding.
		return null;
	}

	/**
	 * Rewrites the text of the existing progressNotification to "done/total" and reposts it under
	 * UPDATE_SAMPLING_PROGRESS, the ID given to startForeground, so the foreground notification
	 * changes in place. notifyProgressOnStatusBar must have run first, or progressNotification is
	 * null.
	 */
	private void updateProgressOnStatusBar(String pFilePath, int pProgress, int pTotalFrames) {
		CharSequence notiTitle = "Sampling frames from " + pFilePath;
		StringBuffer lStrBuf = new StringBuffer();
		
		lStrBuf.append(pProgress + "/" + pTotalFrames);
		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		progressNotification.setLatestEventInfo(mContext, notiTitle,
				lStrBuf.toString(), contentIntent);
		mNm.notify(Constants.UPDATE_SAMPLING_PROGRESS, progressNotification);
	}
	
	/**
	 * Builds progressNotification with a 0/0 text but does not post it; onStart posts it through
	 * startForeground right after.
	 */
	private void notifyProgressOnStatusBar(String pFilePath, int pProgress, int pTotalFrames) {
		CharSequence notiTitle = "Sampling frames from " + pFilePath;
		int icon = R.drawable.noti;
        CharSequence tickerText = null;
        long when = System.currentTimeMillis();
        progressNotification = new Notification(icon, tickerText, when);
        progressNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        // fixed timestamp that keeps the progress notification at one end of the list
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	progressNotification.when = -9223372036854775707L;
        } else {
        	progressNotification.when = 9223372036854775707L;
        }
		StringBuffer lStrBuf = new StringBuffer();
		
		lStrBuf.append(pProgress + "/" + pTotalFrames);
		Intent notificationIntent = new Intent(mContext, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		progressNotification.setLatestEventInfo(mContext, notiTitle,
				lStrBuf.toString(), contentIntent);
	}

	
	/**
	 * Posts a separate auto-cancelling notification naming the video; its ID differs from the
	 * progress one, so it stays after the progress notification is removed.
	 */
	private void notifyCancelOnStatusBar(String pLastVideoName) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getSystemService(ns);

        int icon = R.drawable.noti_cancel;
        CharSequence tickerText = "video sampling cancelled";
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Context context = getApplicationContext();
        CharSequence contentTitle = tickerText;
        CharSequence contentText = pLastVideoName;
        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        nm.notify(Constants.UPDATE_CONVERSION_STATUS_INTERRUPT_ID, notification);
	}
	
	private void notifyErrorOnStatusBar(String pErrorTitle, String pErrorContent) {
		int icon = R.drawable.noti_fail;
        CharSequence tickerText = pErrorTitle;
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Context context = getApplicationContext();
        CharSequence contentTitle = pErrorTitle;
        CharSequence contentText = pErrorContent;
        // Tapping this error notification opens VideoEditActivity rather than MainActivity.
        Intent notificationIntent = new Intent(context, VideoEditActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        mNm.notify(Constants.UPDATE_CONVERSION_ERROR_NOTIFY, notification);
	}
	
	private void notifyContinueOnStatusBar(Intent intent) {
		// Clears any earlier continue notification with the same ID before posting; tapping the
		// new one launches the given intent, which carries the frame list for GifEditActivity.
		mNm.cancel(Constants.UPDATE_CONVERSION_NOTIFY_CONTINUE);
        int icon = R.drawable.noti;
        CharSequence tickerText = "Click to continue gif generation";
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Context context = getApplicationContext();
        CharSequence contentTitle = "Click to continue";
        CharSequence contentText = "continue with gif generation";
        
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

        mNm.notify(Constants.UPDATE_CONVERSION_NOTIFY_CONTINUE, notification);
	}
	
	private void cancelNotifyProgressOnStatusBar() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nm = (NotificationManager) getSystemService(ns);
		// Removes only the progress notification; the cancel, error and continue notifications use
		// their own IDs.
		nm.cancel(Constants.UPDATE_SAMPLING_PROGRESS);
	}

	@Override
	public void onStart(Intent intent, int startid) {
		Logger.i(this, "onStart");
		mContext = getApplicationContext();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial wake lock keeps the CPU on while sampling. It is taken once; the service stops
        // itself when its work ends, and onDestroy releases it.
        if (mWl == null) {
        	mWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        	mWl.acquire();
        }
		mNm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// A missing ACTION defaults to ACTION_STOP, so an intent with extras but no ACTION stops
		// rather than starts.
		if (null != intent && null != intent.getExtras()) {
			if (intent.getExtras().getInt(ACTION, ACTION_STOP) == ACTION_START) {
				// The running task reads the fields below, so a second start must not replace them.
				if (mSamplingTask != null) {
					Logger.e(this, "a sampling task is already running");
					return;
				}
				mSTimeS = intent.getExtras().getInt(CONVERSION_STIMES, 0);
				mETimeS = intent.getExtras().getInt(CONVERSION_ETIMES, 0);
				// Defaults are positions 0 and frequency 3, so a start without positions gives
				// mCount 0 in onPreExecute.
				mFrameFreq = intent.getExtras().getInt(CONVERSION_FRAME_FREQ, 3);
				mInputFilePath = intent.getExtras().getString(Constants.VIDEO_EXTRACTION_PATH);				
				// Passes only the file name, e.g. /sdcard/clip.mp4 gives clip.mp4; a path with no
				// slash stays whole because lastIndexOf returns -1.
				notifyProgressOnStatusBar(mInputFilePath.substring(mInputFilePath.lastIndexOf("/") + 1), 0, 0);
				startForeground(Constants.UPDATE_SAMPLING_PROGRESS, progressNotification);
				startSamplingTask(mSTimeS, mETimeS, mFrameFreq);
				Logger.i(this, "start sampling service");
			} else {
				// Any ACTION other than ACTION_START lands here, including the default.
				stopSamplingTask();
				Toast.makeText(mContext, "Sampling stopped!",
						Toast.LENGTH_SHORT).show();
				Logger.i(this, "stop sampling task");
			}
		} else {
			Logger.e(this, "abnormal intent received at " + TAG);
		}
	}
	
	@Override
	public void onDestroy() {
        Log.i(TAG, "service destroyed");
        mWl.release();
    }
	
	private void startSamplingTask(int stPos, int edPos, int frameFreq) {
		// onStart has returned before this while a task runs
		mSamplingTask = new SamplingTask(stPos, edPos, frameFreq);
		mSamplingTask.execute();
	}
	
	/**
	 * With no live task the service just stops itself. Otherwise the foreground state and progress
	 * notification go at once, but the task only gets its cancel flag raised; it still finishes
	 * through onPostExecute, which cleans up and calls stopSelf.
	 */
	private void stopSamplingTask() {
		if (mSamplingTask == null) {
			Logger.e(this, "sampling task is null");
			stopSelf();
		} else {
			mSamplingTask.cancelTask();
			stopForeground(true);
			cancelNotifyProgressOnStatusBar();
		}
	}
	
	/**
	 * One sampling job: onPreExecute and onPostExecute run on the main thread, doInBackground on a
	 * worker thread. Cancelling uses the mCancel flag rather than AsyncTask.cancel, so
	 * onPostExecute still runs after a cancel and reads the same fields as the loop.
	 */
	private class SamplingTask extends AsyncTask<Void, Integer, Integer> {
		private int mStPos;
		private int mEdPos;
		private int mFrameFreq;
		private int mNumOfFrames;
		/**
		 * Video frames per saved sample, kept as a fraction.
		 */
		private float mFrameInterval;
		private Bitmap mBitmap;
		private String mFrameFilePathPrefix;
		private ArrayList<String> mFramePathList;
		private String mVideoFileName;
		private int[] mVideoRes;
		// set on the main thread, read by the frame loop in the background
		private volatile boolean mCancel;
		private int mCount;
		
		SamplingTask(int pStPos, int pEdPos, int pFrameFreq) {
			mStPos = pStPos;
			mEdPos = pEdPos;
			mFrameFreq = pFrameFreq;
			mCancel = false;
		}
		
		void cancelTask() {
			// Only raises the flag; the loop checks it before each sample, so a frame already
			// being written still completes.
			mCancel = true;
			if (MainActivity.self != null) {
				MainActivity.self.setSupportProgressBarVisibility(true);
			}
		}
		
		@Override
		protected void onPreExecute() {
			ifRunning = true;
			// Init, frame count, size and bitmap setup all run here on the main thread before
			// doInBackground starts.
			sampler_naInit(mInputFilePath);
			// Planned sample count: span times frequency over 1000, capped at 100. E.g. positions
			// 0 and 5000 with 3 give 15; 0 and 40000 with 3 give 120, capped to 100.
			mCount = Math.min((mEdPos - mStPos) * mFrameFreq / 1000, 100);
			mNumOfFrames = sampler_naGetFrameCount(mStPos, mEdPos);
			// E.g. 150 frames over 15 samples gives 10.0; with mCount 0 the float division gives
			// infinity, so the first step ends the loop.
			mFrameInterval = (float)mNumOfFrames / mCount;
			mVideoRes = sampler_naGetVideoRes();
			Logger.d(this, "width " + mVideoRes[0] + "; height " + mVideoRes[1]);
			Dimension videoDim = new Dimension(mVideoRes[0], mVideoRes[1]);
			// The bitmap and native display use videoDim, which goes through getMaxBitmapDimension
			// first; the GIF size extras in onPostExecute use mVideoRes instead.
			if (BitmapUtils.getMaxBitmapDimension(videoDim) != null) {
				Logger.e(this, "bitmap dimension updated " + videoDim);
			}
			// Base name without directory or extension, e.g. /sdcard/clip.mp4 gives clip; it
			// prefixes each PNG and is passed to GifEditActivity.
			mVideoFileName = mInputFilePath.substring(mInputFilePath.lastIndexOf("/") + 1, mInputFilePath.lastIndexOf("."));
			mFrameFilePathPrefix = Constants.getInstance(mContext).gifImageDir + mVideoFileName;
			// One bitmap is reused for every frame and recycled in onPostExecute.
			mBitmap = Bitmap.createBitmap(videoDim.width, videoDim.height, Bitmap.Config.ARGB_8888);
			sampler_naPrepareDisplay(mBitmap, videoDim.width, videoDim.height, mStPos);
			mFramePathList = new ArrayList<String>();
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			// roundedInt is the argument to the native frame call, 1 for the first sample; cnt
			// numbers the PNG files from 1.
			int roundedInt = 1, cnt = 1;
			float i = 0.0f;
			try {
				for (; i < mNumOfFrames && !mCancel; i += mFrameInterval) {
					sampler_naGetVideoFrame(roundedInt);
					// Zero-padded to five digits, e.g. clip00001.png, so the names sort in frame
					// order.
					String path = mFrameFilePathPrefix + String.format("%05d", cnt) + ".png";
					File pngFile = new File(path);
					FileOutputStream fstream = new FileOutputStream(pngFile);
					// Saves mBitmap, the bitmap handed to sampler_naPrepareDisplay; the loop never
					// draws into it itself.
					mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fstream);
					fstream.close();
					mFramePathList.add(path);
			       	// Adds the fractional part of i to the interval before truncating, so uneven
			       	// intervals alternate: with 2.5, i of 0 gives 2, 2.5 gives 3, 5 gives 2,
			       	// averaging 2.5.
			       	roundedInt = (int)(mFrameInterval +
			       			(i - (int)i));
			       	Logger.d(this, "roundedInt " + roundedInt);
			       	cnt++;
			       	// After the increment, cnt - 1 equals the number of PNGs written so far.
			       	publishProgress(cnt - 1);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return mFramePathList.size();
		}
		
		@Override
	    protected void onProgressUpdate(Integer... progress) {
			int numOfFramesSoFar = progress[0];
			// MainActivity gets progress only while visible; the status bar is updated on every
			// call.
			if (MainActivity.self != null && MainActivity.self.ifVisible) {
				// Percent of the planned frames, e.g. 6 of 15 gives 40. A zero mCount still saves
				// one frame, which counts as all of them.
				MainActivity.self.mProgress = numOfFramesSoFar * 100 / Math.max(mCount, 1);
				MainActivity.self.mHandler.post(MainActivity.self.mProgressRunner);	
			}
			
			// Shows saved frames over planned ones, e.g. 6/15.
			updateProgressOnStatusBar(mInputFilePath.substring(mInputFilePath.lastIndexOf("/") + 1), numOfFramesSoFar, mCount);
			
	     }
		
		@Override
		protected void onPostExecute(Integer result) {
			// Native resources are released before the bitmap given to them is recycled.
			sampler_naFinish(mBitmap);
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			PreferenceSettings.setGifTabIndex(mContext, 2);
			ifRunning = false;
			// On cancel every file in gifImageDir is deleted, not just this video's PNGs, and no
			// edit screen is opened.
			if (mCancel) {
				notifyCancelOnStatusBar(mInputFilePath);
				File tmpDir = new File(Constants.getInstance(mContext).gifImageDir);
				
				for(File tmpF:tmpDir.listFiles()){
				    tmpF.delete();
				}
			}
			// With frames saved and no cancel, a visible MainActivity starts GifEditActivity
			// directly; otherwise the same intent goes into a continue notification for the user
			// to tap.
			if (result != 0 && MainActivity.self != null && MainActivity.self.ifVisible && !mCancel) {
				Intent intent = new Intent();
				intent.setClass(mContext, GifEditActivity.class);
				intent.putStringArrayListExtra(GifEditActivity.GIF_FRAME_NAMES, mFramePathList);
				intent.putExtra(GifEditActivity.VIDEO_FILE_NAME, mVideoFileName);
				intent.putExtra(GifEditActivity.GIF_WIDTH, mVideoRes[0]);
				intent.putExtra(GifEditActivity.GIF_HEIGHT, mVideoRes[1]);
				MainActivity.self.startActivity(intent);
			} else if (result != 0 && !mCancel) {
				Intent intent = new Intent();
				intent.setClass(mContext, GifEditActivity.class);
				intent.putStringArrayListExtra(GifEditActivity.GIF_FRAME_NAMES, mFramePathList);
				intent.putExtra(GifEditActivity.VIDEO_FILE_NAME, mVideoFileName);
				intent.putExtra(GifEditActivity.GIF_WIDTH, mVideoRes[0]);
				intent.putExtra(GifEditActivity.GIF_HEIGHT, mVideoRes[1]);
				notifyContinueOnStatusBar(intent);
			}
			System.gc();
			// Must run while mSamplingTask is still set, or the foreground state and progress
			// notification stay; clearing it afterwards lets onStart accept a new task.
			// It runs before the progress bar is hidden, as cancelTask shows the bar.
			stopSamplingTask();
			mSamplingTask = null;
			if (MainActivity.self != null) {
				MainActivity.self.toggleCancel(0);
				MainActivity.self.setSupportProgressBarVisibility(false);	
			}
			// the work is done: the service ends, and onDestroy releases the wake lock
			stopSelf();
		}
	}
}
