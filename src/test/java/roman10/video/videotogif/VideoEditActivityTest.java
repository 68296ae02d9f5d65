/*
 * Robolectric tests of VideoEditActivity, where a span of the video is chosen and frame extraction
 * is started. openClip drives the lifecycle step by step so the VideoView reports a duration of -1
 * before prepare and 5000 ms after it. Tests then touch the video and the RangeSeekBar, enter
 * times in the picker dialog opened from the range buttons, and choose from the options dialog
 * behind menu item 0. They check the intent started for roman10.service.VideoExtractionService.
 * The picker helpers find fields by their position in the dialog layout, so they break if that
 * layout's nesting changes.
 */
package roman10.video.videotogif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

import roman10.TestSupport;
import roman10.ui.widgets.RangeSeekBar;

@RunWith(RobolectricTestRunner.class)
public class VideoEditActivityTest {
    private File mClip;
    private VideoEditActivity mActivity;
    private ActivityController<VideoEditActivity> mController;
    /**
     * The VideoView's shadow: it sets the duration the view reports and records play, pause and
     * stop states.
     */
    private ShadowVideoView mVideo;

    /**
     * Opens the editor on a 5 s clip. Robolectric's VideoView only records calls, so the test plays
     * the decoder's part: no duration (-1) until prepared, then the clip's length and onPrepared.
     */
    @Before
    public void openClip() throws Exception {
        mClip = TestSupport.makeVideo(TestSupport.reset(), "clip.mp4", 5);
        // Only create() runs here, so the duration can be set to -1 before start and resume first
        // read it.
        mController = Robolectric.buildActivity(VideoEditActivity.class,
                new Intent().putExtra(VideoEditActivity.VIDEO_PATH_DATA, mClip.getPath())).create();
        mActivity = mController.get();
        mVideo = shadowOf((VideoView) mActivity.findViewById(R.id.videoViewDefault));
        mVideo.setDuration(-1);
        mController.start().postCreate(null).resume().visible();
        // The activity has handed the clip's path to the VideoView by this point.
        assertEquals(mClip.getPath(), mVideo.getVideoPath());
        mVideo.setDuration(5000);
        // onPrepared is called with a null player, because the code under test only needs the
        // duration set just before.
        mVideo.getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowVideoView.PAUSE, mVideo.getCurrentVideoState());
        // Times read mm:ss:mmm, so 5000 ms is "00:05:000"; the end button starts at the full
        // length.
        assertEquals("00:05:000", button(R.id.btn_range_end_time).getText().toString());
    }

    /** The whole editor job: tap, drag, picker, Extract, frequency, service intent. */
    @Test
    public void extractStartsServiceForTheSelectedSpan() {
        View video = mActivity.findViewById(R.id.videoViewDefault);
        tap(video);
        // A tap on the video toggles it between playing and paused.
        assertEquals(ShadowVideoView.START, mVideo.getCurrentVideoState());
        tap(video);
        assertEquals(ShadowVideoView.PAUSE, mVideo.getCurrentVideoState());

        // drag the start thumb from the left end to the middle: 50 % of 5 s
        View bar = ((ViewGroup) mActivity.findViewById(R.id.seek_layout)).getChildAt(0);
        // The drag positions are computed from the width, so a bar that was never laid out would
        // give x = 0 for every move.
        assertTrue(bar.getWidth() > 0);
        touch(bar, MotionEvent.ACTION_DOWN, 0);
        // Half the width is 50 % of 5000 ms, which is 2500 ms: the start button shows it and the
        // video seeks there.
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f);
        assertEquals("00:02:500", button(R.id.btn_range_start_time).getText().toString());
        assertEquals(2500, ((VideoView) video).getCurrentPosition());

        // type 4 s as the end time
        AlertDialog picker = openPicker(R.id.btn_range_end_time);
        // Field 1 is seconds; "4" with the Done action gives an end time of 4000 ms.
        type(picker, 1, "4");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:04:000", button(R.id.btn_range_end_time).getText().toString());
        // 80 matches 4000 / 5000 = 0.8 on the bar's 100-step scale.
        assertEquals(80, ((RangeSeekBar<?>) bar).getSelectedMaxValue());

        shadowOf(mActivity).clickMenuItem(0);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Three options; item 0 starts extraction at once.
        assertEquals(3, shadowOf(options).getItems().length);
        shadowOf(options).clickOnItem(0);
        Intent service = shadowOf(mActivity.getApplication()).getNextStartedService();
        assertEquals("roman10.service.VideoExtractionService", service.getComponent().getClassName());
        // SAMSS and SAMES carry the chosen start and end in ms, 2500 and 4000.
        assertEquals(2500, service.getIntExtra("SAMSS", -1));
        assertEquals(4000, service.getIntExtra("SAMES", -1));
        assertEquals(6, service.getIntExtra("FRFR", -1));
        assertEquals(mClip.getPath(), service.getStringExtra("VIDEO_EXTRACTION_PATH"));
        // Starting the service also finishes the editor.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void spanUnderOneSecondIsRefused() {
        AlertDialog picker = openPicker(R.id.btn_range_start_time);
        // 4 s plus the 500 ms below gives a start of 4500 ms against the 5000 ms end, a 500 ms
        // span.
        type(picker, 1, "4");
        EditText ms = (EditText) field(picker, 2, R.id.time_value);
        ms.requestFocus();
        ms.setText("500"); // OK is tapped while the field still has focus
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        shadowOf(mActivity).clickMenuItem(0);
        // The refusal shows a toast and opens no options dialog, so the picker remains the latest
        // dialog and no service starts.
        assertEquals("Duration too short. Please select a longer video segment!", ShadowToast.getTextOfLatestToast());
        assertEquals(picker, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(mActivity.getApplication()).getNextStartedService());
        assertFalse(mActivity.isFinishing());
    }

    /** Minutes clamp at 0, seconds wrap at 60, ms at 1000; the step button toggles 5 and 1. */
    @Test
    public void pickerWrapsAndClamps() {
        AlertDialog picker = openPicker(R.id.btn_range_start_time);
        // From 00:00:000, minus on each field: minutes stay 0, seconds wrap to 55 and ms wrap to
        // 995, both stepping by 5.
        field(picker, 0, R.id.time_minus).performClick();
        field(picker, 1, R.id.time_minus).performClick();
        field(picker, 2, R.id.time_minus).performClick();
        assertEquals("00:55:995", ((TextView) picker.findViewById(R.id.picker_text)).getText().toString());
        // 55 + 5 = 60 wraps to 00 seconds.
        field(picker, 1, R.id.time_plus).performClick();
        Button step = (Button) field(picker, 2, R.id.time_increment);
        // The label names the step the button switches to: it reads "+/- 1" while the step is 5.
        assertEquals("+/- 1", step.getText().toString());
        step.performClick();
        assertEquals("+/- 5", step.getText().toString());
        // After the toggle the step is 1, so 995 becomes 996, and OK stores 00:00:996.
        field(picker, 2, R.id.time_plus).performClick();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:996", button(R.id.btn_range_start_time).getText().toString());

        // a long press repeats the step until the gesture ends, also when it is cancelled
        picker = openPicker(R.id.btn_range_start_time);
        View plus = field(picker, 0, R.id.time_plus);
        plus.performLongClick();
        // Within these 160 ms the repeat raises minutes from 00 to 02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(160));
        touch(plus, MotionEvent.ACTION_CANCEL, 5);
        // A further 1000 ms of idling after the cancel adds nothing, so the repeat stopped when
        // the cancel came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("02:00:996", ((TextView) picker.findViewById(R.id.picker_text)).getText().toString());
    }

    /** After the editor was left and brought back, the video plays again and Extract still has it. */
    @Test
    public void returningToTheEditorReopensTheVideo() {
        mController.pause().stop();
        // Leaving the editor stops the video; coming back starts it again.
        assertEquals(ShadowVideoView.STOP, mVideo.getCurrentVideoState());
        mController.restart().start().resume();
        assertEquals(ShadowVideoView.START, mVideo.getCurrentVideoState());
        shadowOf(mActivity).clickMenuItem(0);
        // Option 1 also starts the extraction service, with the same clip path after the restart.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent service = shadowOf(mActivity.getApplication()).getNextStartedService();
        assertEquals(mClip.getPath(), service.getStringExtra("VIDEO_EXTRACTION_PATH"));
    }

    private Button button(int id) {
        return (Button) mActivity.findViewById(id);
    }

    private static void touch(View v, int action, float x) {
        // Builds an event with downTime and eventTime 0, the given x, y = 5 and no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 5, 0));
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 5);
        touch(v, MotionEvent.ACTION_UP, 5);
    }

    private AlertDialog openPicker(int buttonId) {
        button(buttonId).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker.isShowing());
        return picker;
    }

    private static void type(AlertDialog picker, int field, String value) {
        // The Done action is sent after the text so the picker takes in the value.
        EditText text = (EditText) field(picker, field, R.id.time_value);
        text.setText(value);
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** A view of one picker field: 0 minutes, 1 seconds, 2 ms. */
    private static View field(AlertDialog picker, int field, int id) {
        // The parent of picker_text holds the field row at index 1, and that row's children 0, 1
        // and 2 are the minutes, seconds and ms columns.
        ViewGroup body = (ViewGroup) picker.findViewById(R.id.picker_text).getParent();
        return ((ViewGroup) body.getChildAt(1)).getChildAt(field).findViewById(id);
    }
}
