/*
 * Runs VideoExtractionService on a 4 s ffmpeg clip under Robolectric. setUp mounts storage and
 * clears the shared static state before each test. start() builds the start intent with start and
 * end in ms, frames per second and the clip path, and starts the service. Each test then runs the
 * looper until the static ifRunning flag drops and checks where the result went: to
 * GifEditActivity through a showing MainActivity, or to notification 5 when none is shown. A stop
 * request (action 1) deletes the frames and posts notification 3.
 */
package roman10.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import roman10.TestSupport;
import roman10.video.videotogif.GifEditActivity;
import roman10.video.videotogif.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoExtractionServiceTest {
    private File mRoot;

    @Before
    public void setUp() throws Exception {
        // The external storage folder, which holds the clip and the video2gif/tmp frame folder.
        mRoot = TestSupport.reset();
    }

    /** Starts the service as VideoEditActivity does: 1 s to 3 s of a 4 s clip at 5 frames a second. */
    private ServiceController<VideoExtractionService> start() throws Exception {
        // 1000 to 3000 ms at 5 fps gives 2 s x 5 = 10 frames, the count
        // extractsFramesAndOpensEditor expects.
        return start(3000);
    }

    private ServiceController<VideoExtractionService> start(int end) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VideoExtractionService.class)
                .putExtra("BG_SERVICE_ACTION", 0).putExtra("SAMSS", 1000).putExtra("SAMES", end).putExtra("FRFR", 5)
                .putExtra("VIDEO_EXTRACTION_PATH", TestSupport.makeVideo(mRoot, "clip.mp4", 4).getPath());
        // The service is created and sent its first start with startId 1; the returned controller
        // lets tests send it further intents.
        return Robolectric.buildService(VideoExtractionService.class, i).create().startCommand(0, 1);
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void extractsFramesAndOpensEditor() throws Exception {
        // A showing MainActivity is built first, and the editor launch is then read from its
        // shadow.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        start();
        TestSupport.waitFor(() -> !VideoExtractionService.ifRunning);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GifEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("clip", next.getStringExtra("VIDEO_FILE_NAME"));
        assertEquals(160, next.getIntExtra("GIF_WIDTH", 0));
        assertEquals(120, next.getIntExtra("GIF_HEIGHT", 0));
        List<String> frames = next.getStringArrayListExtra("GIF_FRAME_NAMES");
        assertEquals(10, frames.size());
        // Every extracted frame is still on disk under video2gif/tmp, one file for each name
        // passed on.
        assertEquals(10, new File(mRoot, "video2gif/tmp").list().length);
        int[] last = null;
        for (String f : frames) {
            Bitmap b = BitmapFactory.decodeFile(f);
            int[] px = new int[160 * 120];
            b.getPixels(px, 0, 160, 0, 0, 160, 120);
            HashSet<Integer> colours = new HashSet<Integer>();
            // More than 16 colours shows a real picture was decoded, and the comparison with the
            // previous frame shows the clip moved between samples; the first frame compares
            // against null and always passes.
            for (int p : px) colours.add(p);
            assertTrue(f, colours.size() > 16);
            assertFalse(f, Arrays.equals(last, px));
            last = px;
        }
    }

    /** 150 ms at 5 frames a second plans no frame; the one frame taken still shows as progress. */
    @Test
    public void spanShorterThanOneFrameStillOpensEditor() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // (1150 - 1000) ms x 5 fps is 0.75 of a frame.
        start(1150);
        TestSupport.waitFor(() -> !VideoExtractionService.ifRunning);
        assertEquals(1, shadowOf(main).getNextStartedActivity().getStringArrayListExtra("GIF_FRAME_NAMES").size());
        // Progress still reaches 100 although the plan held no frame.
        assertEquals(100, main.mProgress);
    }

    @Test
    public void postsContinueNotificationWhenAppNotShown() throws Exception {
        // No activity is built, so the result goes to notification 5 instead of opening the
        // editor.
        start();
        TestSupport.waitFor(() -> !VideoExtractionService.ifRunning);
        Intent i = shadowOf(shadowOf(notifications()).getNotification(5).contentIntent).getSavedIntent();
        assertEquals(GifEditActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(10, i.getStringArrayListExtra("GIF_FRAME_NAMES").size());
    }

    @Test
    public void stopRequestCancelsAndClearsFrames() throws Exception {
        ServiceController<VideoExtractionService> c = start();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The stop intent goes to the same service instance as startId 2, with action 1.
        c.withIntent(new Intent().putExtra("BG_SERVICE_ACTION", 1)).startCommand(0, 2);
        TestSupport.waitFor(() -> !VideoExtractionService.ifRunning);
        assertEquals(0, new File(mRoot, "video2gif/tmp").list().length);
        // Notification 3 is posted for the stop, and the continue notification 5 must not appear.
        assertNotNull(shadowOf(notifications()).getNotification(3));
        assertNull(shadowOf(notifications()).getNotification(5));
        // the service ends itself, and ending it lets go of its one wake lock
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        assertFalse(lock.isHeld());
    }

    /** A stop shows the progress bar while the task winds down; the task's end hides it again. */
    @Test
    public void progressBarIsHiddenWhenAStoppedTaskEnds() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<Runnable> background = new ArrayList<Runnable>();
        // Queuing the background work lets the stop arrive before extraction has run at all.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        start().withIntent(new Intent().putExtra("BG_SERVICE_ACTION", 1)).startCommand(0, 2);
        background.forEach(Runnable::run);
        TestSupport.waitFor(() -> !VideoExtractionService.ifRunning);
        // progress_horizontal is the platform's window progress bar, looked up by name in the
        // android package.
        View progress = main.getWindow().getDecorView().findViewById(
                main.getResources().getIdentifier("progress_horizontal", "id", "android"));
        assertNotEquals(View.VISIBLE, progress.getVisibility());
    }
}
