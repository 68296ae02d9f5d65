/*
 * Opens GifEditActivity the way the extraction service does, on three solid 160x120 PNGs named
 * clip00000.png to clip00002.png in gifImageDir. Tests set spinners, the frame-rate seek bar and
 * the size boxes, then press btn1 to apply settings to the preview, btn2 to start generation or
 * btn3 to discard. They read back the GifGenerationService intent, the preview's settings text or
 * the frame the preview shows. shownFrame() maps the preview bitmap's centre colour back to a
 * frame index through COLORS, so the frame order in COLORS and frames must match.
 */
package roman10.video.videotogif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import roman10.TestSupport;
import roman10.gif.GifPreview;
import roman10.gif.GifSettings;
import roman10.service.GifGenerationService;
import roman10.utils.Constants;
import roman10.utils.KeyUtils;

/** The GIF editor as VideoExtractionService opens it, on three frames of distinct colours. */
@RunWith(RobolectricTestRunner.class)
public class GifEditActivityTest {
	private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Same order as COLORS; this list is passed to the editor and compared with the service's
	 * input paths.
	 */
	private final ArrayList<String> frames = new ArrayList<String>();
	private GifEditActivity activity;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		for (int i = 0; i < COLORS.length; i++) {
			Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
			b.eraseColor(COLORS[i]);
			// %05d zero-pads the index, so frame 2 is clip00002.png.
			String path = Constants.getInstance(app).gifImageDir + "clip" + String.format("%05d", i) + ".png";
			FileOutputStream out = new FileOutputStream(path);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			frames.add(path);
		}
	}

	private void open() {
		Intent i = new Intent(app, GifEditActivity.class);
		i.putStringArrayListExtra(GifEditActivity.GIF_FRAME_NAMES, frames);
		i.putExtra(GifEditActivity.VIDEO_FILE_NAME, "clip");
		i.putExtra(GifEditActivity.GIF_WIDTH, 160);
		i.putExtra(GifEditActivity.GIF_HEIGHT, 120);
		// The activity is also given window focus, as a shown window would be.
		activity = Robolectric.buildActivity(GifEditActivity.class, i).setup().windowFocusChanged(true).get();
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	private void select(int spinnerId, int pos) {
		((Spinner) view(spinnerId)).setSelection(pos);
		// The selection callback is posted, so the looper is run 50 ms past it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Index of the frame GifPreview shows, by its colour. */
	private int shownFrame() {
		Bitmap b = ((BitmapDrawable) ((GifPreview) view(R.id.gif_view)).getDrawable()).getBitmap();
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		for (int i = 0; i < COLORS.length; i++) if (c == COLORS[i]) return i;
		// -1 when the centre colour matches no frame.
		return -1;
	}

	/** Lets ms of preview time pass (frames every 100 ms, 300 ms a pass) and says which frame shows. */
	private int frameAfter(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		return shownFrame();
	}

	private void apply() {
		view(R.id.edit_options_btn1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void okStartsGenerationWithChosenSettings() throws Exception {
		open();
		select(R.id.edit_repeat_spinner, 5); // "specify", left empty: forever
		((SeekBar) view(R.id.edit_framerate_seekbar)).setProgress(250); // 25 fps
		((EditText) view(R.id.edit_resolution_width_edit)).setText("120");
		((EditText) view(R.id.edit_resolution_height_edit)).setText("90");
		TestSupport.screenshot(activity, "gif_edit");
		view(R.id.edit_options_btn2).performClick();

		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(GifGenerationService.class.getName(), service.getComponent().getClassName());
		GifSettings s = service.getParcelableExtra("GIF_SETTINGS");
		// 25 fps gives 1000 / 25 = 40 ms between frames.
		assertEquals(40, s.mDelay);
		assertEquals(0, s.mRepeat);
		assertEquals(120, s.mDim.width);
		assertEquals(90, s.mDim.height);
		assertEquals(3, s.mNumOfFrames);
		assertEquals(frames, service.getStringArrayListExtra("INPUT_FILE_PATHS"));
		String gif = service.getStringExtra("OUTPUT_FILE_PATHS");
		// The output is named after the video with a number added, in gifAniDir; the icon reuses
		// that name with .png in gifIconDir.
		assertTrue(gif, gif.matches(Constants.getInstance(app).gifAniDir + "clip_\\d+\\.gif"));
		assertEquals(Constants.getInstance(app).gifIconDir + new File(gif).getName().replace(".gif", ".png"),
				service.getStringExtra("OUTPUT_ICON_PATHS"));
		assertTrue(activity.isFinishing());
	}

	/** Juggler takes the size from the boxes, keeping it for an empty one; pro from the resolution list. */
	@Test
	public void sizeComesFromTheProfilesOwnControls() {
		open();
		((EditText) view(R.id.edit_resolution_width_edit)).setText("");
		((EditText) view(R.id.edit_resolution_height_edit)).setText("90");
		apply();
		// The empty width keeps 160 while the height takes 90.
		assertTrue(((TextView) view(R.id.preview_settings)).getText().toString().endsWith("Res: [160, 90]"));
		select(R.id.edit_options_profile_spinner, 1);
		select(R.id.edit_options_res_spinner, 1); // 176x144
		apply();
		assertTrue(((TextView) view(R.id.preview_settings)).getText().toString().endsWith("Res: [176, 144]"));
		view(R.id.edit_options_btn2).performClick();
		GifSettings s = shadowOf(activity.getApplication()).getNextStartedService().getParcelableExtra("GIF_SETTINGS");
		assertEquals(176, s.mDim.width);
		assertEquals(144, s.mDim.height);
	}

	@Test
	public void proProfileAfterExpiredTrialOffersPurchaseAndFallsBack() {
		open();
		select(R.id.edit_options_profile_spinner, 1); // fresh install: inside the trial
		assertEquals(View.VISIBLE, view(R.id.edit_options_color_spinner).getVisibility());
		// Inside the trial the pro profile shows the colour spinner and hides the size boxes.
		assertEquals(View.GONE, view(R.id.edit_resolution_width_edit).getVisibility());
		select(R.id.edit_options_profile_spinner, 0);

		// Backdating the first launch by four days puts the install past the trial.
		app.getSharedPreferences(KeyUtils.PREFERENCE_FILE_NAME, 0).edit()
				.putLong("date_firstlaunch3", System.currentTimeMillis() - 4L * 24 * 3600 * 1000).commit();
		select(R.id.edit_options_profile_spinner, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The purchase offer comes up and the profile drops back to 0, restoring the size boxes.
		assertEquals(0, ((Spinner) view(R.id.edit_options_profile_spinner)).getSelectedItemPosition());
		assertEquals(View.VISIBLE, view(R.id.edit_resolution_width_edit).getVisibility());
		assertEquals(View.GONE, view(R.id.edit_options_color_spinner).getVisibility());

		// The purchase can't complete here: it logs "Error purchasing", ads stay on and the
		// profile stays 0.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		boolean unpaid = false;
		for (ShadowLog.LogItem l : ShadowLog.getLogs()) unpaid |= l.msg.startsWith("Error purchasing");
		assertTrue(unpaid);
		assertTrue(MainActivity.mShowAds);
		assertEquals(0, ((Spinner) view(R.id.edit_options_profile_spinner)).getSelectedItemPosition());
	}

	@Test
	public void previewPlaysAsRepeatSays() {
		open();
		select(R.id.edit_repeat_spinner, 1); // -1: one pass, then the last frame stays
		apply();
		// One pass takes 300 ms, so by 1250 ms it has ended on frame 2 and stays there.
		assertEquals(2, frameAfter(1250));
		select(R.id.edit_repeat_spinner, 2); // 1: two passes
		apply();
		// Two passes last 600 ms: at 450 ms the second pass is 150 ms in, showing frame 1; at 750
		// ms both are done and frame 2 stays.
		assertEquals(1, frameAfter(450));
		assertEquals(2, frameAfter(300));
		select(R.id.edit_repeat_spinner, 5); // empty count: forever, here in grayscale
		view(R.id.edit_grayscale_toggle).performClick();
		apply();
		// Looping forever, 1250 ms is four passes (1200 ms) plus 50 ms, so frame 0 shows.
		assertEquals(0, frameAfter(1250));
		GifPreview preview = view(R.id.gif_view);
		// The drawable's bitmap keeps frame 0's red, since shownFrame() still found it, so the
		// grey shows only when the view is drawn; the centre must have equal non-zero channels.
		Bitmap drawn = Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888);
		preview.draw(new Canvas(drawn));
		int c = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
		assertTrue(Color.red(c) > 0 && Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c));
	}

	@Test
	public void discardDeletesTheFrames() {
		open();
		// Discard deletes every frame file and closes the editor.
		view(R.id.edit_options_btn3).performClick();
		for (String f : frames) assertFalse(f, new File(f).exists());
		assertTrue(activity.isFinishing());
	}
}
