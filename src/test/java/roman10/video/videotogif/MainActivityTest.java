/*
 * Robolectric tests of MainActivity and the parts it drives. The tests cover the tab chosen at
 * launch and kept across launches, the ad banner, Refresh after recreation, and cancelling a
 * running GIF generation. They also cover the launch-count schedule of the rate prompt and the
 * failure report sent from FailureDiagnoseDialog. setUp resets storage through TestSupport.reset.
 * Each test then builds its own activities, services or providers from the application context and
 * reads their results through Robolectric shadows.
 */
package roman10.video.videotogif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import roman10.TestSupport;
import roman10.dialogs.AppRater;
import roman10.gif.GifSettings;
import roman10.service.GifGenerationService;
import roman10.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application context that the tests use for intents, preferences and system services.
     */
    private Application mApp;

    @Before
    public void setUp() {
        TestSupport.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void opensTheLaunchTabShowsTheBannerAndRestoresTheLastTab() {
        // MAIN_ACTIVITY_INIT_TAB 2 asks for the third of the three tabs at launch.
        Intent launch = new Intent(mApp, MainActivity.class).putExtra(Constants.MAIN_ACTIVITY_INIT_TAB, 2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        TestSupport.waitFor(() -> true);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, activity.getSupportActionBar().getTabCount());
        // The pager's page and the action bar's selected tab must agree on index 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewLayout).getVisibility());

        // Pro: the stand-in store ends the purchase unpaid, so the banner stays.
        shadowOf(activity).clickMenuItem(1);
        TestSupport.waitFor(() -> true);
        // mShowAds is static and remains true after the purchase flow, which is why the banner
        // stays visible.
        assertTrue(MainActivity.mShowAds);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewLayout).getVisibility());

        // A swipe selects the tab, and the next start shows it again.
        pager.setCurrentItem(1);
        // Changing the pager page updates the action bar's selection without a tab click.
        assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
        controller.pause().stop().destroy();
        // Built without the tab extra, so the 1 it shows can only come from what the first
        // instance kept when it was destroyed.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, ((ViewPager) again.findViewById(R.id.pager)).getCurrentItem());
    }

    /** After a rotation the pager restores its pages itself; Refresh still reloads the one shown. */
    @Test
    public void refreshAfterRecreationReloadsTheShownTab() throws Exception {
        Intent launch = new Intent(mApp, MainActivity.class).putExtra(Constants.MAIN_ACTIVITY_INIT_TAB, 2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        controller.recreate();
        TestSupport.waitFor(() -> true);
        // The file appears after the fragment's list was first loaded, and createNewFile returning
        // true shows it did not exist before, so only a reload can make the count 1.
        assertTrue(new File(Constants.getInstance(mApp).gifAniDir, "new.gif").createNewFile());
        // Menu item 0 is Refresh while no generation is running.
        shadowOf(controller.get()).clickMenuItem(0);
        GifLibraryFragment gifs = (GifLibraryFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        assertEquals(1, gifs.getListView().getAdapter().getCount());
    }

    @Test
    public void cancelStopsTheRunningGenerationAndClosesTheEditor() throws Exception {
        // AsyncTask work is queued in this list instead of being run, so the generation stays in
        // progress until the test runs the tasks itself.
        ArrayList<Runnable> background = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Constants dirs = Constants.getInstance(mApp);
        ArrayList<String> frames = new ArrayList<String>();
        // Three 64x48 PNG frames in gifImageDir; the test later expects the cancel to have emptied
        // that directory.
        for (int i = 0; i < 3; i++) {
            String path = dirs.gifImageDir + "clip" + i + ".png";
            try (FileOutputStream out = new FileOutputStream(path)) {
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            frames.add(path);
        }
        // BG_SERVICE_ACTION 0 with input frames, output GIF and icon paths, and default
        // GifSettings starts a generation.
        Intent start = new Intent(mApp, GifGenerationService.class).putExtra("BG_SERVICE_ACTION", 0)
                .putStringArrayListExtra("INPUT_FILE_PATHS", frames)
                .putExtra("OUTPUT_FILE_PATHS", dirs.gifAniDir + "clip.gif")
                .putExtra("OUTPUT_ICON_PATHS", dirs.gifIconDir + "clip.png")
                .putExtra("GIF_SETTINGS", new GifSettings());
        // startId 1 for the first command; the stop is later delivered to the same instance as
        // startId 2.
        ServiceController<GifGenerationService> service =
                Robolectric.buildService(GifGenerationService.class, start).create().startCommand(0, 1);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent edit = new Intent(mApp, GifEditActivity.class).putStringArrayListExtra(GifEditActivity.GIF_FRAME_NAMES, frames);
        GifEditActivity editor = Robolectric.buildActivity(GifEditActivity.class, edit).setup().get();
        // While a generation runs, menu item 0 asks for confirmation in an AlertDialog; its
        // positive button confirms the cancel.
        shadowOf(activity).clickMenuItem(0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertTrue(editor.isFinishing());

        // The cancel starts two service intents: the first carries BG_SERVICE_ACTION 1, and the
        // second targets GifGenerationService.
        assertEquals(1, shadowOf(mApp).getNextStartedService().getIntExtra("BG_SERVICE_ACTION", 0));
        Intent stop = shadowOf(mApp).getNextStartedService();
        assertEquals(GifGenerationService.class.getName(), stop.getComponent().getClassName());
        // The stop goes to the already running instance, not to a new one.
        service.withIntent(stop).startCommand(0, 2);
        // The captured tasks run only after the stop has been delivered, so the generation ends as
        // cancelled instead of finishing.
        background.forEach(Runnable::run);
        TestSupport.waitFor(() -> !GifGenerationService.ifRunning);

        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification remains under id 3, while id 1 has been removed.
        assertNotNull("cancelled notification", shadowOf(nm).getNotification(3));
        assertNull(shadowOf(nm).getNotification(1));
        assertEquals(0, new File(dirs.gifImageDir).list().length);
        // The menu is back to Refresh: item 0 asks nothing now.
        shadowOf(activity).clickMenuItem(0);
        // If item 0 had opened a new dialog, the latest dialog would differ from the earlier
        // confirmation.
        assertSame(ask, ShadowDialog.getLatestDialog());
    }

    @Test
    public void ratePromptComesOnEveryFifthLaunchFromTheFifteenthAfterFiveDays() {
        SharedPreferences prefs = mApp.getSharedPreferences("roman10.video.videotogif", 0);
        long day = 24L * 60 * 60 * 1000;
        // launch_count 13 with a first launch six days back: the activity's own launch makes 14
        // with no prompt, and the direct app_launched call makes 15 and shows it.
        prefs.edit().putLong("launch_count", 13).putLong("date_firstlaunch", System.currentTimeMillis() - 6 * day).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull("14th launch", ShadowDialog.getLatestDialog());
        AppRater.app_launched(activity);
        Dialog later = ShadowDialog.getLatestDialog();
        assertNotNull("15th launch", later);
        // Row 2 is "Remind me later", which leaves dontshowagain false, so the prompt can come
        // again.
        rateButton(later, 2).performClick();
        assertFalse(prefs.getBoolean("dontshowagain", false));

        // Launches 16 to 20; only the 20th is a fifth launch, and the new dialog checked next
        // comes from it.
        for (int launch = 16; launch <= 20; launch++) {
            AppRater.app_launched(activity);
        }
        Dialog rate = ShadowDialog.getLatestDialog();
        assertNotSame("20th launch", later, rate);
        // Row 1 is "Rate": it sets dontshowagain and opens the Play Store page for the package.
        rateButton(rate, 1).performClick();
        assertTrue(prefs.getBoolean("dontshowagain", true));
        assertEquals("market://details?id=roman10.video.videotogif",
                shadowOf(mApp).getNextStartedActivity().getDataString());

        // At count 24 with only four days since the first launch, launch 25 is a fifth launch but
        // too early, so no dialog opens, yet the count still rises to 25.
        prefs.edit().remove("dontshowagain").putLong("launch_count", 24)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4 * day).commit();
        AppRater.app_launched(activity);
        assertSame("25th launch, fourth day", rate, ShadowDialog.getLatestDialog());
        assertEquals(25, prefs.getLong("launch_count", 0));
    }

    /** The rate dialog's rows: text, Rate, Remind me later. */
    private static View rateButton(Dialog dialog, int row) {
        // Relies on the dialog's first content child holding the rows in order: text, Rate, Remind
        // me later.
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(row);
    }

    @Test
    public void failureReportHoldsTheMediaRowsLogAndDeviceAndIsSent() {
        // The video list is static and shared with VideoLibraryFragmentTest, so it is cleared
        // before this test's single row is added.
        VideoLibraryFragmentTest.videos.clear();
        VideoLibraryFragmentTest.videos.add(new String[] {"/storage/clip.mp4", "video/mp4"});
        // Registering under the "media" authority sends the dialog's MediaStore query to
        // FakeMediaStore.
        Robolectric.buildContentProvider(VideoLibraryFragmentTest.FakeMediaStore.class).create("media");
        FailureDiagnoseDialog dialog = Robolectric.buildActivity(FailureDiagnoseDialog.class).setup().get();
        dialog.findViewById(R.id.dialog_failure_diagnose_confirm).performClick();
        // The dialog finishes only after it has gathered the report and started the send intent.
        TestSupport.waitFor(dialog::isFinishing);

        Intent send = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String report = send.getStringExtra(Intent.EXTRA_TEXT);
        // The report opens with one "path=>mime" line per media row, followed by the logcat
        // header.
        assertTrue(report, report.startsWith("/storage/clip.mp4=>video/mp4\n*****Logcat records*****\n"));
        assertTrue(report, report.contains("*****Device info*****Device: "));
        // 35 is the SDK level this test runs at, as the device section reports it.
        assertTrue(report, report.contains("sdk: 35\n"));
        assertTrue(report, report.contains("processor"));
    }
}
