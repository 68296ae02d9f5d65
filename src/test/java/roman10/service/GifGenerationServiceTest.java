/*
 * Drives GifGenerationService under Robolectric. start() draws three PNG frames into the app's
 * frame folder and builds the start Intent carrying a GifSettings. run() resets the shared state,
 * starts the service, runs the main looper until the static ifRunning flag drops and opens the
 * written GIF with ImageIO. The helpers meta(), loop(), colours() and assertGray() read back
 * delay, loop count, palette and greyness, which the tests compare with the requested delay,
 * repeat, colour count and size. Other tests check the single-job rule, the wake lock and the
 * failure notification.
 */
package roman10.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.PowerManager;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import roman10.TestSupport;
import roman10.gif.GifSettings;
import roman10.model.Dimension;
import roman10.utils.Constants;
import roman10.video.videotogif.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class GifGenerationServiceTest {
    /**
     * Frame k's left half is COLORS[k], so each decoded frame can be matched to the frame it came
     * from.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    private final Context ctx = RuntimeEnvironment.getApplication();
    private File icon;

    /** Draws three 200x150 frames (solid left half, rainbow right half); the start request that turns them into gif. */
    private Intent start(File gif, int colors, int repeat) throws Exception {
        Constants c = Constants.getInstance(ctx);
        ArrayList<String> frames = new ArrayList<>();
        for (int k = 0; k < COLORS.length; k++) {
            int[] px = new int[200 * 150];
            // The column is i % 200: columns 0-99 take the solid colour, columns 100-199 take hue
            // (column - 100) * 3.6, so column 150 gets hue 180 and the row spans hues 0 to 356.4.
            for (int i = 0; i < px.length; i++)
                px[i] = i % 200 < 100 ? COLORS[k] : Color.HSVToColor(new float[]{(i % 200 - 100) * 3.6f, 1, 1});
            // The frames go into gifImageDir, the folder run() later expects the service to have
            // emptied.
            File f = new File(c.gifImageDir, "f" + k + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(px, 200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            frames.add(f.getPath());
        }
        GifSettings s = new GifSettings();
        s.mDim = new Dimension(160, 120);
        s.mDelay = 200;
        s.mRepeat = repeat;
        s.mColors = colors;
        // Kept in a field so a test can open the icon after the job; it is the GIF's file name
        // with .png, placed in gifIconDir.
        icon = new File(c.gifIconDir + gif.getName().replace(".gif", ".png"));
        // Action 0 asks for a new job; the extraction tests send 1 to stop one.
        return new Intent(ctx, GifGenerationService.class).putExtra("BG_SERVICE_ACTION", 0)
                .putExtra("OUTPUT_FILE_PATHS", gif.getPath()).putExtra("OUTPUT_ICON_PATHS", icon.getPath())
                .putStringArrayListExtra("INPUT_FILE_PATHS", frames).putExtra("GIF_SETTINGS", s);
    }

    /** Runs the job at 160x120. */
    private ImageReader run(int colors, int repeat) throws Exception {
        // Must come first: the Constants singleton and ifRunning are static and would otherwise
        // carry over from an earlier test.
        TestSupport.reset();
        Constants c = Constants.getInstance(ctx);
        // nanoTime gives each call its own file, so the two run() calls inside one test never read
        // each other's GIF.
        File gif = new File(c.gifAniDir + "v_" + System.nanoTime() + ".gif");
        Robolectric.buildService(GifGenerationService.class, start(gif, colors, repeat)).create().startCommand(0, 1);
        TestSupport.waitFor(() -> !GifGenerationService.ifRunning);
        // The service deletes the input frames once it is done with them.
        assertEquals(0, new File(c.gifImageDir).list().length);
        ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
        r.setInput(ImageIO.createImageInputStream(gif));
        // getNumImages(true) scans the whole stream, so this proves that all three frames were
        // encoded.
        assertEquals(3, r.getNumImages(true));
        return r;
    }

    /**
     * Returns the first element with this tag in the first frame's native GIF metadata tree, or
     * null when the frame has no such element.
     */
    private static IIOMetadataNode meta(ImageReader r, String tag) throws Exception {
        return (IIOMetadataNode) ((IIOMetadataNode) r.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0"))
                .getElementsByTagName(tag).item(0);
    }

    /** NETSCAPE loop count, -1 when the block is missing. */
    private static int loop(ImageReader r) throws Exception {
        IIOMetadataNode n = meta(r, "ApplicationExtension");
        if (n == null) return -1;
        assertEquals("NETSCAPE", n.getAttribute("applicationID"));
        byte[] u = (byte[]) n.getUserObject();
        // The bytes after the first hold the loop count, low byte first: {1, 3, 0} gives 3, {1, 0,
        // 1} gives 256.
        return (u[1] & 0xff) | (u[2] & 0xff) << 8;
    }

    private static Set<Integer> colours(ImageReader r) throws Exception {
        Set<Integer> set = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            BufferedImage img = r.read(i);
            for (int y = 0; y < img.getHeight(); y++)
                for (int x = 0; x < img.getWidth(); x++) set.add(img.getRGB(x, y) & 0xffffff);
        }
        return set;
    }

    /**
     * Tolerance 0 requires exactly equal red, green and blue; larger values allow small
     * differences.
     */
    private static void assertGray(BufferedImage img, int tolerance) {
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                int c = img.getRGB(x, y);
                assertTrue(Math.abs(Color.red(c) - Color.green(c)) <= tolerance
                        && Math.abs(Color.green(c) - Color.blue(c)) <= tolerance);
            }
    }

    @Test
    public void encodesFramesIntoGifWithIconAndNotification() throws Exception {
        ImageReader r = run(256, 0);
        // GIF delays are stored in hundredths of a second, so the 200 ms delay becomes "20".
        assertEquals("20", meta(r, "GraphicControlExtension").getAttribute("delayTime"));
        assertEquals(0, loop(r));
        for (int i = 0; i < 3; i++) {
            assertEquals(160, r.getWidth(i));
            assertEquals(120, r.getHeight(i));
            // After the 200x150 frames are scaled to 160x120, x = 40 lies in the solid left half
            // (x < 80); a summed channel difference under 30 allows for palette error.
            int got = r.read(i).getRGB(40, 60), want = COLORS[i];
            assertTrue(Math.abs(Color.red(got) - Color.red(want)) + Math.abs(Color.green(got) - Color.green(want))
                    + Math.abs(Color.blue(got) - Color.blue(want)) < 30);
        }
        // More than 16 colours shows that the 256-colour setting kept the rainbow half's detail.
        assertTrue(colours(r).size() > 16);
        BufferedImage ic = ImageIO.read(icon);
        assertEquals(120, ic.getWidth());
        assertEquals(90, ic.getHeight());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 is the success notice; its PendingIntent must open MainActivity on tab 2.
        Intent open = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra(Constants.MAIN_ACTIVITY_INIT_TAB, 0));
        assertFalse(GifGenerationService.ifRunning);
    }

    /** 0 and n write the loop block with that count, -1 writes none (colours 0 skips the post-processor). */
    @Test
    public void repeatSetsLoopBlock() throws Exception {
        assertEquals(-1, loop(run(0, -1)));
        assertEquals(3, loop(run(0, 3)));
    }

    /** A second start while a job runs leaves that job alone; the service stops itself after it. */
    @Test
    public void secondStartKeepsTheRunningJobAndTheServiceStopsAfterIt() throws Exception {
        TestSupport.reset();
        ArrayList<Runnable> background = new ArrayList<>();
        // Background tasks are queued instead of run, so the second start arrives while the first
        // job has not yet started.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Constants c = Constants.getInstance(ctx);
        File first = new File(c.gifAniDir + "first.gif"), second = new File(c.gifAniDir + "second.gif");
        ServiceController<GifGenerationService> service =
                Robolectric.buildService(GifGenerationService.class, start(first, 256, 0)).create().startCommand(0, 1);
        // The lock taken for the first job, checked again once the service is destroyed.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        service.withIntent(start(second, 256, 0)).startCommand(0, 2);
        // Only now do the queued tasks run, after both start requests have been handled.
        background.forEach(Runnable::run);
        TestSupport.waitFor(() -> !GifGenerationService.ifRunning);
        assertTrue(first.length() > 0);
        assertFalse(second.exists());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(lock.isHeld());
    }

    /** A gif that can't be created, or whose frames can't be written (a full disk), is reported as failed. */
    @Test
    public void writeErrorIsReportedAsFailure() throws Exception {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two failures: a GIF inside a folder that doesn't exist, and /dev/full, which opens but
        // fails every write for lack of space.
        for (File gif : new File[] {new File(TestSupport.reset(), "missing/clip.gif"), new File("/dev/full")}) {
            Robolectric.buildService(GifGenerationService.class, start(gif, 256, 0)).create().startCommand(0, 1);
            TestSupport.waitFor(() -> !GifGenerationService.ifRunning);
            // Notification 2 marks the failure, and the success notification 1 must not appear.
            assertNotNull(gif.getPath(), shadowOf(nm).getNotification(2));
            assertNull(gif.getPath(), shadowOf(nm).getNotification(1));
            // Clearing all notifications keeps the second pass's checks from seeing the first
            // pass's notification.
            nm.cancelAll();
        }
    }

    @Test
    public void grayscaleAndColourCount() throws Exception {
        ImageReader r = run(-100, 0);
        // The icon may be off grey by up to 8 per channel, while the frames must be exactly grey.
        assertGray(ImageIO.read(icon), 8);
        for (int i = 0; i < 3; i++) assertGray(r.read(i), 0);
        // A request for 16 colours must cap the palette over all three frames.
        assertTrue(colours(run(16, 0)).size() <= 16);
    }
}
