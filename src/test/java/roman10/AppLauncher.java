package roman10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roman10.video.videotogif.MainActivity;

/**
 * The app's start on this machine: Robolectric, standing in for the device, launches MainActivity
 * as the launcher would, lets it settle and writes its window to target/screenshots/start.png. Run
 * it with `mvn test -Dtest=AppLauncher`; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        TestSupport.reset();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor(() -> true);
        System.out.println("screenshot: " + TestSupport.screenshot(activity, "start").getAbsolutePath());
    }
}
