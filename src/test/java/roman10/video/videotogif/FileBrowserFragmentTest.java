/*
 * Drives the file-browser tab of MainActivity over a folder holding three ffmpeg clips, a fake
 * video, a GIF stub, a text file and an empty subfolder. names() reads each row's title through
 * the list adapter, and click() clicks the row with a given title, then runs the main looper so
 * the navigation or activity start takes effect. mList is set once the tab's fragment exists and
 * both helpers depend on it.
 */
package roman10.video.videotogif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roman10.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserFragmentTest {
    private ListView mList;

    /** Browser tab: lists folders, GIFs and videos (probing the video-audio extensions), opens them. */
    @Test
    public void browsesFolderAndOpensVideosAndGifs() throws Exception {
        File root = TestSupport.reset(), dir = new File(root, "clips");
        new File(dir, "sub").mkdirs();
        TestSupport.makeVideo(dir, "b.mp4", 1);
        TestSupport.makeVideo(dir, "C.avi", 1);
        TestSupport.makeVideo(dir, "d.mkv", 1);
        // e.mov has a video extension but no playable content and notes.txt has none; neither
        // appears in the listing.
        Files.write(new File(dir, "e.mov").toPath(), "not a video".getBytes());
        Files.write(new File(dir, "a.gif").toPath(), "GIF89a".getBytes());
        Files.write(new File(dir, "notes.txt").toPath(), "text".getBytes());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.getSupportActionBar().setSelectedNavigationItem(1);
        // Selecting tab 1 and letting a second pass gives the pager time to create the fragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The pager's fragments are tagged "android:switcher:<pager id>:<position>".
        mList = ((FileBrowserFragment) a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1")).getListView();

        click("clips");
        // The parent row, named after the storage folder, comes first; then the entries by name
        // with case ignored, so C.avi falls between b.mp4 and d.mkv.
        assertEquals(Arrays.asList(root.getName(), "a.gif", "b.mp4", "C.avi", "d.mkv", "sub"), names());
        TestSupport.screenshot(a, "file_browser");
        click("d.mkv");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), i.getComponent().getClassName());
        // VPD carries the full path of the chosen video.
        assertEquals(new File(dir, "d.mkv").getPath(), i.getStringExtra("VPD"));
        click("a.gif");
        assertEquals(GifViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        click("sub");
        // The empty subfolder shows only its parent row, "clips".
        assertEquals(Arrays.asList("clips"), names());
        a.onBackPressed();
        // Back returns to clips, where a.gif follows the parent row; a second back reaches the
        // storage folder.
        assertEquals("a.gif", names().get(1));
        a.onBackPressed();
        assertTrue(names().contains("clips"));
    }

    private List<String> names() {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            l.add(((TextView) mList.getAdapter().getView(i, null, mList).findViewById(R.id.folder_browser_row_title)).getText().toString());
        }
        return l;
    }

    private void click(String name) {
        int i = names().indexOf(name);
        // No row view is passed; the position doubles as the item id.
        mList.performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
