/*
 * Collects a failure report and hands it to a mail app. The confirm button starts one background
 * task. That task first lists every video the media store knows, with its MIME type. It then reads
 * up to 1000 lines of filtered logcat output and, back on the UI thread, appends device fields and
 * /proc/cpuinfo before sending the text in an ACTION_SEND intent. A horizontal progress dialog
 * tracks the listing and log reading, and the activity finishes once the intent is started; the
 * cancel button just finishes it.
 */
package roman10.video.videotogif;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class FailureDiagnoseDialog extends Activity {
    private static final String TAG = "FailureDiagnoseDialog";

    private Context mContext;

    private TextView textInfo;
    private Button btnYes;
    private Button btnNo;
    /**
     * Holds the running report task; null means none is running, which lets handleDiagnose ignore
     * repeated taps until onPostExecute clears it.
     */
    private DiagnoseTask mDiagTask = null;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        mContext = getApplicationContext();
        this.setContentView(R.layout.dialog_failurediagnose);
        textInfo = (TextView) findViewById(R.id.dialog_failure_diagnose_text);
        btnYes = (Button) findViewById(R.id.dialog_failure_diagnose_confirm);
        btnNo = (Button) findViewById(R.id.dialog_failure_diagnose_cancel);

        textInfo.setText(getString(R.string.video_browser_failure_diagnose_dialog_text));
        btnYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDiagnose();
            }
        });

        btnNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Keeps the soft keyboard hidden when this window opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Builds the report in three stages that share strBuf: onPreExecute opens the progress dialog
     * and runs the video query on the UI thread, doInBackground adds the video list and log lines,
     * and onPostExecute adds device data and sends the text.
     */
    private class DiagnoseTask extends AsyncTask<Void, Integer, Void> {
        private ProgressDialog failureReportProgressDialog;
        private Cursor mCursor;
        /**
         * Accumulates the whole report; it is created in onPreExecute, so it exists before the
         * background stage appends to it.
         */
        private StringBuffer strBuf;

        @Override
        protected void onPreExecute() {
            failureReportProgressDialog = new ProgressDialog(FailureDiagnoseDialog.this);
            failureReportProgressDialog
                    .setCancelable(false);
            strBuf = new StringBuffer();
            failureReportProgressDialog.setMessage("Generating failure report...");
            failureReportProgressDialog.setMax(100);
            failureReportProgressDialog
                    .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            failureReportProgressDialog.setProgress(0);
            failureReportProgressDialog.show();
            // Only the path and MIME type columns are requested, so columns 0 and 1 read below are
            // DATA and MIME_TYPE.
            mCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] {MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE}, null, null, null);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Counts listed videos; the count also becomes the base that log progress is added to.
            int sum =0;
            if (mCursor.moveToFirst()) {
                do {
                    // Each video yields one line of the form path=>mime type, for example
                    // /sdcard/a.mp4=>video/mp4.
                    strBuf.append(mCursor.getString(0)).append("=>").append(mCursor.getString(1)).append("\n");
                    publishProgress(++sum);
                } while (mCursor.moveToNext());
            }

            strBuf.append("*****Logcat records*****\n");
            // add logs
            try {
                // Runs logcat with timestamps, showing every level for the listed tags, only
                // errors for AndroidRuntime, and silencing all other tags with *:S.
                Process logcatProc = Runtime.getRuntime().exec(
                        "logcat -v time ConvertOptions:V FailureDiagnoseDialog:V FFmpegInterface:V VideoBrowser:V VideoBrowserBgService:V ffmpegService:V FileUtilsStatic:V libconverter:V FolderBrowser:V CPUUtils:V SQLiteOpenHelper:V AppRater:V TimePickerDialog:V CustomPopupWindow:V CustomPopupWindow3:V QuickAction3:V DateTimeUtilsStatic:V RPopupWindow:V GDActivity:V GDApplication:V AndroidRuntime:E *:S");
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(logcatProc.getInputStream()));
                int totalCnt = 0;
                int sleepCnt = 0;
                String line = null;
                // Polls with ready() instead of blocking on readLine, because a streaming logcat
                // keeps its output open and a blocking read would not return while no new lines
                // arrive.
                while (true) {
                    if (reader.ready()) {
                        line = reader.readLine();
                        // Any real line resets the idle counter, so only five idle polls in a row
                        // end the loop.
                        sleepCnt = 0;
                        if (line == null) {
                            break;
                        }
                    } else {
                        // stop after waiting five times in a row without new output
                        SystemClock.sleep(500);
                        // An idle poll also writes a marker line into the report: the first four
                        // idle polls in a row are recorded, and the fifth breaks before appending,
                        // after about 2.5 seconds without output.
                        line = "slept for 500 ms";
                        if (5 <= ++sleepCnt) {
                            break;
                        }
                    }
                    strBuf.append(line).append("\n");
                    totalCnt++;
                    if (totalCnt % 10 == 0) {
                        publishProgress(totalCnt / 2 + sum);
                    }
                    // Caps the log section at 1000 lines, marker lines included.
                    if (1000 <= totalCnt) {
                        break;
                    }
                }
                // logcat would stream on: end it and close its pipe
                logcatProc.destroy();
                reader.close();
            } catch (IOException ioe) {
                if (ioe != null && ioe.getMessage() != null) {
                    Log.e(TAG, ioe.getMessage());
                }
                if (ioe != null) {
                    ioe.printStackTrace();
                }
            }

            // Only the heading is added here; the device fields follow in onPostExecute.
            strBuf.append("*****Device info*****");
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            failureReportProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Void voidResult) {
            Intent l_emailBugIntent = new Intent(Intent.ACTION_SEND);
            l_emailBugIntent.setType("plain/text");

            // Build fields describe the device the report comes from.
            strBuf.append("Device: " + Build.DEVICE + "\n");
            strBuf.append("abi: " + Build.CPU_ABI + "\n");
            strBuf.append("model: " + Build.MODEL + "\n");
            strBuf.append("product: " + Build.PRODUCT + "\n");
            strBuf.append("sdk: " + Build.VERSION.SDK_INT + "\n");

            // add /proc/cpuinfo
            if (new File("/proc/cpuinfo").exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                    String aLine;
                    while ((aLine = br.readLine()) != null) {
                        strBuf.append(aLine + "\n");
                    }
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException ioe) {
                    if (ioe != null && ioe.getMessage() != null) {
                        Log.e(TAG, ioe.getMessage());
                    }
                    if (ioe != null) {
                        ioe.printStackTrace();
                    }
                }
            }

            String l_bugContent = strBuf.toString();

            l_emailBugIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugreports@mail.example"});
            l_emailBugIntent.putExtra(Intent.EXTRA_SUBJECT, "Video2Gif: cannot sample video");
            l_emailBugIntent.putExtra(Intent.EXTRA_TEXT, l_bugContent);
            // The send intent is started before the dialog is dismissed and the activity finished.
            startActivity(l_emailBugIntent);

            try {
                // Dismissal is checked and wrapped so that an exception here is only logged and
                // finish still runs.
                if (failureReportProgressDialog != null && failureReportProgressDialog.isShowing()) {
                    failureReportProgressDialog.dismiss();
                }
            } catch (Exception ex) {
                Log.e(TAG, "dismiss dialog exception");
                if (ex != null && ex.getMessage() != null) {
                    Log.e(TAG, ex.getMessage());
                }
                if (ex != null) {
                    ex.printStackTrace();
                }
            }
            // Clearing the reference would let handleDiagnose start another task, though finish
            // closes the activity right after.
            mDiagTask = null;
            finish();
        }
    }

    /**
     * Starts the report only when no task is running; another tap on the confirm button while the
     * report is built does nothing.
     */
    private void handleDiagnose() {
        if (mDiagTask == null) {
            mDiagTask = new DiagnoseTask();
            mDiagTask.execute();
        }
    }
}
