/*
 * Plays a video file through MediaPlayer onto this view's surface. setVideoFilePath creates and
 * prepares the player, and the surface callbacks attach or detach the display as the surface comes
 * and goes, so either may happen first. stopPlayback releases the player. The control methods
 * other than isPlaying and stopPlayback expect setVideoFilePath to have run first.
 */
package roman10.video.playback;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import roman10.utils.Logger;

/**
 * The player for PLAYBACK_MODE.PLAYBACK_FFMPEG. Until a native player exists it plays through
 * android.media.MediaPlayer on its own surface.
 */
public class SimpleVideoSurfaceView extends SurfaceView implements PlaybackView, SurfaceHolder.Callback {

    /**
     * Told when playback reaches the end of the video.
     */
    public interface OnPlaybackFinishListener {
        void onCompletion();
    }

    // created by setVideoFilePath
    private MediaPlayer mPlayer;
    // set while the surface exists
    private SurfaceHolder mHolder;
    private OnPlaybackFinishListener mListener;

    public SimpleVideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers for the surface callbacks below, which keep mHolder current.
        getHolder().addCallback(this);
    }

    public void setOnPlaybackFinishListener(OnPlaybackFinishListener listener) {
        mListener = listener;
    }

    /**
     * Opens and prepares the video; the picture goes to the surface once it exists.
     */
    @Override
    public int setVideoFilePath(String path) {
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setOnCompletionListener(mp -> {
                if (mListener != null) mListener.onCompletion();
            });
            mPlayer.setDataSource(path);
            // mHolder is null if the surface does not exist yet; surfaceCreated attaches the
            // display later.
            mPlayer.setDisplay(mHolder);
            mPlayer.prepare();
            // 0 means the player is prepared; -1 means opening or preparing failed and the error
            // was logged.
            return 0;
        } catch (Exception e) {
            Logger.e(this, "cannot open " + path + ": " + e);
            return -1;
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        // Attaches the display when the player was created before the surface.
        if (mPlayer != null) mPlayer.setDisplay(holder);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        // Detaches the player so it no longer targets a surface that is gone.
        if (mPlayer != null) mPlayer.setDisplay(null);
    }

    public int getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void resume() {
        mPlayer.start();
    }

    public void seekTo(int pos) {
        mPlayer.seekTo(pos);
    }

    public void start() {
        mPlayer.start();
    }

    public void stopPlayback() {
        if (mPlayer != null) mPlayer.release();
        mPlayer = null;
    }
}
