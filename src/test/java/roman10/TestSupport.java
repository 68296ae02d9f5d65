package roman10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowEnvironment;

import roman10.service.GifGenerationService;
import roman10.service.VideoExtractionService;
import roman10.utils.Constants;
import roman10.utils.KeyUtils;
import roman10.video.videotogif.GifEditActivity;
import roman10.video.videotogif.MainActivity;

/**
 * What the tests share: a fresh app state on mounted storage, real clips, waiting and screenshots.
 */
public class TestSupport {
    /**
     * Mounts external storage and clears the app's singletons and static flags, which outlive a test
     * in Robolectric's shared sandbox. Returns the external storage folder.
     */
    public static File reset() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setStatic(Constants.class, "mInstance", null);
        setStatic(KeyUtils.class, "proStatus", KeyUtils.PRO_STATUS_NOT_CHECKED);
        MainActivity.self = null;
        MainActivity.mShowAds = true;
        GifEditActivity.self = null;
        VideoExtractionService.ifRunning = false;
        GifGenerationService.ifRunning = false;
        // Robolectric's native graphics can abort the JVM when its first decodeFile runs on several
        // threads at once, as the thumbnail loaders do; one decode on this thread first avoids it.
        File warmUp = new File(Environment.getExternalStorageDirectory(), "warm-up.png");
        try (FileOutputStream out = new FileOutputStream(warmUp)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        BitmapFactory.decodeFile(warmUp.getPath());
        warmUp.delete();
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Writes a clip of moving test colours (160x120, 10 fps) with Debian's ffmpeg; it has a sine
     * sound track unless the name ends in ".avi".
     */
    public static File makeVideo(File dir, String name, int seconds) {
        File out = new File(dir, name);
        String audio = name.endsWith(".avi") ? "" : " -f lavfi -i sine=frequency=440";
        String cmd = "ffmpeg -y -loglevel error -f lavfi -i testsrc=size=160x120:rate=10" + audio
                + " -t " + seconds + " -pix_fmt yuv420p " + out.getPath();
        try {
            Process p = new ProcessBuilder(cmd.split(" ")).inheritIO().start();
            assertEquals("ffmpeg exit status", 0, p.waitFor());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return out;
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static File screenshot(Activity activity, String name) {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Draws the view (laid out to 480x800 if it has no size yet) into target/screenshots/name.png. */
    public static File screenshot(View root, String name) {
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return file;
    }

    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
