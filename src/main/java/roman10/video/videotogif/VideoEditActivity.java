/*
 * Lets the user pick a time range of one video and sends that range to a background
 * frame-extraction service. The video path comes from the launching intent, and playback runs in a
 * view chosen by the playback mode. A two-thumb seek bar works in percent of the duration (0 to
 * 100), while the start and end buttons show the same bounds as time text; each side converts into
 * the other using the duration. A self-reposting handler message polls the position, moves the
 * seek bar's progress marker, and pauses once the selected end is reached. The Extract menu item
 * validates the range, asks for a frame frequency, starts the service and closes the activity.
 */
package roman10.video.videotogif;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import roman10.service.GifGenerationService;
import roman10.service.VideoExtractionService;
import roman10.ui.widgets.RangeSeekBar;
import roman10.ui.widgets.TimePickerDialog;
import roman10.utils.Constants;
import roman10.utils.Logger;
import roman10.utils.TimeUtils;
import roman10.video.playback.DefaultVideoView;
import roman10.video.playback.PlaybackView;
import roman10.video.playback.SimpleVideoSurfaceView;

/**
 * Video Edit Activity
 */
public class VideoEditActivity extends SherlockActivity implements
        SimpleVideoSurfaceView.OnPlaybackFinishListener {

    /**
     * the defined playback model that this app supports
     */
    public static enum PLAYBACK_MODE {
        /**
         * android's default media player
         */
        PLAYBACK_DEFAULT,
        /**
         * playback using ffmpeg on the native layer
         */
        PLAYBACK_FFMPEG,
    };

    /**
     * Message code for the progress-polling loop in mHandler; the loop keeps at most one such
     * message pending.
     */
    private static final int UPDATE_PLAYBACK_PROG = 1;
    
    /**
     * Intent extra key under which the caller passes the video file path, read in onCreate.
     */
    public static final String VIDEO_PATH_DATA = "VPD";

    private Context mContext;
    private String mPath;
    private boolean mPrepared;
    /**
     * True only until the first prepare callback, which then pauses the video and fills in the
     * end-time button.
     */
    private boolean mReset;
    private TextView mCurTime;
    private Button mStTime;
    private Button mEdTime;
    private ImageView mPlayStatusIndiator;
    private RangeSeekBar<Integer> mProgress;
    // the playback mode
    private PLAYBACK_MODE mPlaybackMode = PLAYBACK_MODE.PLAYBACK_DEFAULT;
    // the video view for using android's own playback support
    private DefaultVideoView mVideoViewDefault;
    // the playback view for using our native playback capability
    private SimpleVideoSurfaceView mVideoViewFallback;
    // the video view in use
    private PlaybackView mVideoView;

    /**
     * Reused so that repeated taps restart one toast rather than stacking new ones.
     */
    private Toast mToast;

    /**
     * Runs on the main thread, so the view and seek-bar calls here are made from the UI thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_PLAYBACK_PROG:
                if (mVideoView != null) {
                    int duration = mVideoView.getDuration();
                    int position = mVideoView.getCurrentPosition();
                    // Position as a whole percent of the duration, to match the seek bar's 0 to
                    // 100 scale; e.g. 4500 ms of 60000 ms gives 450000 / 60000 = 7.
                    int prog = position * 100 / duration;
                    mProgress.setSelectedProgValue(prog);
                    mCurTime.setText(TimeUtils.formatTime(position / 1000));
                    // Playback stops at the selected end thumb; polling still continues, so the
                    // marker stays in step with later seeks.
                    if (prog >= mProgress.getSelectedMaxValue()) {
                        mVideoView.pause();
                        mPlayStatusIndiator.setVisibility(View.VISIBLE);
                    }
                    Message message = obtainMessage(UPDATE_PLAYBACK_PROG);
                    // Drops any pending update before posting the next one 100 ms later, so starts
                    // from several places never run two loops at once.
                    mHandler.removeMessages(UPDATE_PLAYBACK_PROG);
                    sendMessageDelayed(message, 100);
                }
                break;
            }
        }
    };

    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            // Stops the polling loop once the default player reaches the end of the video.
            mHandler.removeMessages(UPDATE_PLAYBACK_PROG);
        }
    };

    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            mPrepared = true;
            // On first preparation the video is paused at its start, and the end button is set to
            // the full length as the initial range end.
            if (mReset) {
                mReset = false;
                mVideoView.pause();
                mEdTime.setText(TimeUtils.formatMSTime(mVideoView
                        .getDuration()));
            }
            // Starts the polling loop now that the duration and position can be read.
            mHandler.sendEmptyMessage(UPDATE_PLAYBACK_PROG);
        }
    };

    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Toast.makeText(mContext, "cannot open video " + mPath,
                    Toast.LENGTH_LONG).show();
            finish();
            // Returning false tells MediaPlayer the error was not handled, so it goes on to call
            // the completion listener.
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item gets no explicit id, so it arrives in onOptionsItemSelected as id 0.
        menu.add("Extract").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case 0:
            // Pauses first so the video does not keep playing behind the dialogs that follow.
            if (mVideoView.isPlaying()) {
                mVideoView.pause();
                mPlayStatusIndiator.setVisibility(View.VISIBLE);
            }

            // The static running flags of both services are checked, so only one conversion job
            // runs at a time.
            if (!VideoExtractionService.ifRunning && !GifGenerationService.ifRunning) {
                int duration = mVideoView.getDuration();

                String stPosStr = mStTime.getText().toString().trim();
                // Bounds are read from the button text rather than the seek bar, which keeps the
                // millisecond precision that the percent thumbs lose.
                int stPos = TimeUtils.getTimeInMS(stPosStr);

                String edPosStr = mEdTime.getText().toString().trim();
                int edPos = TimeUtils.getTimeInMS(edPosStr);

                // Caps the end at the real duration, since a time typed into the picker can exceed
                // it.
                edPos = Math.min(edPos, mVideoView.getDuration());
                Logger.d(this, "duraiton: " + duration + ":"
                        + mProgress.getSelectedMinValue() + ":"
                        + mProgress.getSelectedMaxValue());
                Logger.d(this, "start time " + stPos + ", end time " + edPos);

                // Segments over 30 s ask for confirmation and those under 1 s are refused; e.g.
                // 5000 to 40000 ms spans 35000 ms and leads to the confirmation dialog.
                if (edPos - stPos > 30000) {
                    askIfContinue(stPos, edPos);
                } else if (edPos - stPos < 1000) {
                    Toast.makeText(mContext, "Duration too short. Please select a longer video segment!", Toast.LENGTH_LONG).show();
                    // Exits the switch at once, so no dialog opens for a too-short range.
                    break;
                } else {
                    showExtractOption(stPos, edPos);
                }
            } else {
                if (mToast == null) {
                    mToast = Toast.makeText(mContext, "A conversion is in progress, please wait...", Toast.LENGTH_LONG);
                }
                // Cancelling before showing restarts the display of the shared toast on each tap.
                mToast.cancel();
                mToast.show();
            }

            break;
        }
        return true;
    }
    
    /**
     * Shows the frame-frequency list from a string-array resource; choosing an item starts
     * extraction for the given range.
     */
    private void showExtractOption(final int pStPos, final int pEdPos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select frame frequency");
        builder.setItems(R.array.extract_frame_options_array, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // List positions 0, 1 and 2 map to values 6, 3 and 1; any other position keeps 3.
                int frameFreq = 3;
                switch (which) {
                case 0:
                    frameFreq = 6;
                    break;
                case 1:
                    frameFreq = 3;
                    break;
                case 2:
                    frameFreq = 1;
                    break;
                default:
                    break;
                }
                
                startVideoExtractionService(mPath, pStPos, pEdPos, frameFreq);
            }
        });
        builder.show();
    }
    
    /**
     * Packs the action, the start and end in milliseconds, the frame frequency and the path into
     * the intent for the extraction service.
     */
    private void startVideoExtractionService(String pPath, int pSt, int pEd, int pFrameFreq) {
        Intent intent = new Intent(mContext, VideoExtractionService.class);
        intent.putExtra(VideoExtractionService.ACTION, VideoExtractionService.ACTION_START);
        intent.putExtra(VideoExtractionService.CONVERSION_STIMES, pSt);
        intent.putExtra(VideoExtractionService.CONVERSION_ETIMES, pEd);
        intent.putExtra(VideoExtractionService.CONVERSION_FRAME_FREQ, pFrameFreq);
        intent.putExtra(Constants.VIDEO_EXTRACTION_PATH, pPath);
        startService(intent);
        // Closing the activity triggers onStop, which stops playback and the polling loop while
        // the service works.
        finish();
 
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views created from here on use it.
        setTheme(Constants.THEME);
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();

        setContentView(R.layout.activity_video_edit);

        mStTime = (Button) findViewById(R.id.btn_range_start_time);
        mStTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String curSTimeStr = mStTime.getText().toString();
                // Button text is split by position: two-digit minutes at 0 to 2, two-digit seconds
                // at 3 to 5, and milliseconds from index 6 to the end.
                int curSTimeM = Integer.valueOf(curSTimeStr.substring(0, 2));
                int curSTimeS = Integer.valueOf(curSTimeStr.substring(3, 5));
                int curSTimeMS = Integer.valueOf(curSTimeStr.substring(6));
                Dialog picker = new TimePickerDialog(
                        VideoEditActivity.this, "Set Start Time", curSTimeM,
                        curSTimeS, curSTimeMS,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(int minute, int second,
                                    int ms, String text) {
                                mStTime.setText(text);
                                // Converts the picked time to milliseconds and then to a whole
                                // percent for the start thumb; e.g. 0 min 15 s 500 ms is 15500 ms,
                                // which of a 62000 ms video is 25.
                                int startTime = (minute * 60 + second) * 1000
                                        + ms;
                                mProgress
                                        .setSelectedMinValue(startTime
                                                * 100
                                                / mVideoView
                                                        .getDuration());
                            }
                        });
                // Cancelling leaves both the button text and the thumb unchanged.
                picker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                picker.show();
            }
        });

        mEdTime = (Button) findViewById(R.id.btn_range_end_time);
        mEdTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String curEDimeStr = mEdTime.getText().toString();
                // Same positional parsing as the start button, so the end text must keep that
                // layout.
                int curEDTimeM = Integer.valueOf(curEDimeStr.substring(0, 2));
                int curEDTimeS = Integer.valueOf(curEDimeStr.substring(3, 5));
                int curEDTimeMS = Integer.valueOf(curEDimeStr.substring(6));
                Dialog picker = new TimePickerDialog(VideoEditActivity.this, "Set End Time", curEDTimeM,
                        curEDTimeS, curEDTimeMS,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(int minute, int second,
                                    int ms, String text) {
                                mEdTime.setText(text);
                                // Same conversion as for the start time, here feeding the end
                                // thumb, which is also where mHandler pauses playback.
                                int endTime = (minute * 60 + second) * 1000 + ms;
                                mProgress
                                        .setSelectedMaxValue(endTime
                                                * 100
                                                / mVideoView
                                                        .getDuration());
                                Logger.d(this, text + ":" + endTime + ":" + (endTime * 100 / mVideoView.getDuration()));
                                Logger.d(this, mEdTime.getText() + "~");
                            }
                        });
                picker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                picker.show();
            }
        });

        mCurTime = (TextView) findViewById(R.id.text_play_time);
        Intent intent = getIntent();
        if (intent != null) {
            mPath = intent.getStringExtra(VIDEO_PATH_DATA);
        }
      
        LinearLayout seekLayout = (LinearLayout) findViewById(R.id.seek_layout);
        // The bar covers 0 to 100, so each thumb value is a percent of the video duration.
        mProgress = new RangeSeekBar<Integer>(0, 100, mContext, 1);
        mProgress.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
                    Integer minValue, Integer maxValue, boolean pIfStart) {
                // handle changed range values
                Logger.i(this, "User selected new range values: MIN="
                        + minValue + ", MAX=" + maxValue);
                
                // Dragging a thumb resumes playback if it was paused and restarts the polling
                // loop, so the user sees the frame at the new bound.
                if (!mVideoView.isPlaying()) {
                    mVideoView.start();
                    mHandler.removeMessages(UPDATE_PLAYBACK_PROG);
                    mHandler.sendEmptyMessage(UPDATE_PLAYBACK_PROG);
                }
                
                // The flag tells which thumb moved; its percent maps back to milliseconds, e.g. 25
                // of 62000 ms gives 15500, which updates that button and is seeked to.
                if (pIfStart) {
                    int pos = minValue * mVideoView.getDuration() / 100;
                    mStTime.setText(TimeUtils.formatMSTime(pos));
                    mVideoView.seekTo(pos);
                } else {
                    int pos = maxValue * mVideoView.getDuration() / 100;
                    mEdTime.setText(TimeUtils.formatMSTime(pos));
                    mVideoView.seekTo(pos);
                }
                mPlayStatusIndiator.setVisibility(View.GONE);

            }

            @Override
            public void onProgValueChanged(RangeSeekBar<?> bar,
                    Integer progValue) {
                Logger.i(this, "new prog value: " + progValue + ": max value " + mProgress.getSelectedMaxValue());
            }
        });
        seekLayout.addView(mProgress);

        // With the field's initial value the default view is used; the native view reports its end
        // through this activity's onCompletion instead of MediaPlayer listeners.
        if (mPlaybackMode == PLAYBACK_MODE.PLAYBACK_FFMPEG) {
            mVideoViewFallback = (SimpleVideoSurfaceView) findViewById(R.id.videoView);
            mVideoViewFallback.setOnPlaybackFinishListener(this);
            mVideoView = mVideoViewFallback;
        } else {
            mVideoViewDefault = (DefaultVideoView) findViewById(R.id.videoViewDefault);
            mVideoViewDefault.setOnCompletionListener(mCompletionListener);
            mVideoViewDefault.setOnPreparedListener(mPreparedListener);
            mVideoViewDefault.setOnErrorListener(mErrorListener);
            mVideoView = mVideoViewDefault;
        }
        
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // a tap brings a down and an up event: toggle once, on the down
                if (event.getAction() != MotionEvent.ACTION_DOWN) return false;
                Logger.d(this, "video view clicked");
                
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                    mPlayStatusIndiator.setVisibility(View.VISIBLE);
                } else {
                    int duration = mVideoView.getDuration();
                    int position = mVideoView.getCurrentPosition();
                    // Current position as a percent, compared with the end thumb to decide where
                    // to resume.
                    int prog = position * 100 / duration;
                    
                    // past the selected end: restart from the selected start
                    if (prog < mProgress.getSelectedMaxValue()) {
                        mVideoView.start();
                    } else {
                        // Playback starts before the seek back to the start thumb, e.g. min 10 of
                        // 62000 ms seeks to 6200 ms.
                        mVideoView.start();
                        int pos = mProgress.getSelectedMinValue() * mVideoView.getDuration() / 100;
                        mVideoView.seekTo(pos);
                    }
                    mPlayStatusIndiator.setVisibility(View.GONE);
                }
                // The event is not consumed, so the view still gets its own touch handling.
                return false;
            }
        });
        
        
        // The indicator is looked up before startPlay so the callbacks that follow can show or
        // hide it.
        mPlayStatusIndiator = (ImageView) findViewById(R.id.videoPlayStatus);
        mPlayStatusIndiator.setVisibility(View.VISIBLE);
        mPlayStatusIndiator.setImageResource(R.drawable.play);
        
        // Arms the one-time pause in the prepare listener before the video is opened.
        mReset = true;
        // A nonzero status means the video could not be opened; the toast is skipped for a null
        // path, which startPlay has already logged.
        if (startPlay() != 0) {
            if (mPath != null) {
                Toast.makeText(mContext, "cannot open video " + mPath,
                        Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Confirmation for long segments; the dialog cannot be dismissed by back or an outside tap, so
     * the user must answer Yes or No.
     */
    private void askIfContinue(final int stPos, final int edPos) {
        DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Yes continues to the frame-frequency choice; No just closes the dialog.
                showExtractOption(stPos, edPos);
            }
        };
        
        DialogInterface.OnClickListener noButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
            }
        };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("You're about to extract frames from 30+ seconds video segment. It might be too long for a gif. Are you sure to continue?")
        .setCancelable(false)
        .setPositiveButton("Yes", yesButtonListener)
        .setNegativeButton("No", noButtonListener);
        AlertDialog askContinueAlert = builder.create();
        askContinueAlert.show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Returns 0 on success, -1 when there is no path, or else the status from setVideoFilePath.
     */
    private int startPlay() {
        int st = 0;
        // Reset before reopening and set again by the prepare listener.
        mPrepared = false;
        if (mVideoView != null) {
            if (mVideoView.isPlaying()) {
                // Any playback already running is stopped before the file is set again.
                mVideoView.stopPlayback();
            }

            if (mPath == null) {
                Logger.e(this, "video path is null");
                // Calls finish here as well, so the caller's finish on a nonzero status repeats
                // it.
                finish();
                st = -1;
            } else {
                Logger.d(this, "startPlay video " + mPath);
                st = mVideoView.setVideoFilePath(mPath);
                Logger.d(this, "setVideoFilePath status " + st);

                if (st == 0) {
                    // Playback and polling start only when the view accepted the path.
                    mVideoView.start();
                    mHandler.removeMessages(UPDATE_PLAYBACK_PROG);
                    mHandler.sendEmptyMessage(UPDATE_PLAYBACK_PROG);
                }
            }
        }
        return st;
    }

    /**
     * Stops the video and cancels any pending progress update, so the handler stops polling while
     * the activity is hidden.
     */
    private void stopPlay() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mHandler.removeMessages(UPDATE_PLAYBACK_PROG);
        }
    }

    @Override
    public void onCompletion() {
        mHandler.removeMessages(UPDATE_PLAYBACK_PROG);
        mPlayStatusIndiator.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback is released whenever the activity leaves the screen, including after extraction
        // starts and the activity finishes.
        stopPlay();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop stopped the video: reopen it when the activity returns.
        mPlayStatusIndiator.setVisibility(View.GONE);
        // mReset is still false here, so the prepare listener does not pause again and the
        // reopened video plays at once.
        startPlay();
    }
}
