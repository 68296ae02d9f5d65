/*
 * Declares the playback controls, position and duration queries, file loading and touch hookup
 * that a video view must provide.
 */
package roman10.video.playback;

import android.view.View;

public interface PlaybackView {
	public int getCurrentPosition();

	public int getDuration();

	public boolean isPlaying();

	public void pause();

	public void resume();

	public void seekTo(int pos);

	public void start();

	public void stopPlayback();

	/**
	 * @return 0 on success
	 */
	public int setVideoFilePath(String path);

	/**
	 * This matches View's own method, so a View subclass meets it without extra code.
	 */
	public void setOnTouchListener(View.OnTouchListener l);
}
