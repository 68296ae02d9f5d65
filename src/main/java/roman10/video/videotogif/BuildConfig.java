package roman10.video.videotogif;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
