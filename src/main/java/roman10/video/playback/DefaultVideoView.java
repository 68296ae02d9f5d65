/*
 * Adapts the platform VideoView to the PlaybackView interface so callers can drive it through that
 * interface.
 */
package roman10.video.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class DefaultVideoView extends VideoView implements PlaybackView {
	public DefaultVideoView(Context context) {
		super(context);
		// Made clickable in every constructor so it receives click events.
		setClickable(true);
	}
	
	public DefaultVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}
	
	public DefaultVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
	}

	@Override
	public int setVideoFilePath(String path) {
		// Always reports 0, meaning success, because setVideoPath returns nothing to pass on.
		super.setVideoPath(path);
		return 0;
	}
}
