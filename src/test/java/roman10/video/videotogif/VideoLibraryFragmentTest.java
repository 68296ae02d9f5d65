/*
 * Robolectric tests of the video tab, which lists videos from MediaStore. FakeMediaStore is
 * registered under the "media" authority and answers every query from the static videos list. It
 * reverses that list when the sort order is DATE_ADDED DESC, so the video added last comes first.
 * addVideo appends to the list and gives each path a one-colour frame in
 * ShadowMediaMetadataRetriever. That lets a test tell from a thumbnail's colour which video a row
 * shows.
 */
package roman10.video.videotogif;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import roman10.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class VideoLibraryFragmentTest {
	/** MediaStore's videos: {path, name}, oldest first */
	static final List<String[]> videos = new ArrayList<String[]>();

	/** the device's MediaStore, answering the video queries from {@link #videos} */
	public static class FakeMediaStore extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Copied so that reversing it for one query leaves the shared list in insertion order.
			List<String[]> rows = new ArrayList<String[]>(videos);
			// Only this exact sort string reverses the rows; any other order returns them oldest
			// first.
			if ((MediaStore.Video.Media.DATE_ADDED + " DESC").equals(sortOrder)) Collections.reverse(rows);
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] v : rows) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					// DATA gets the path and any other requested column gets the name; a
					// projection of {DATA, X} gives {path, name}.
					row[i] = projection[i].equals(MediaStore.Video.Media.DATA) ? v[0] : v[1];
				}
				cursor.addRow(row);
			}
			return cursor;
		}

		/**
		 * Only query is used; the other operations do nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private File mDir;

	@Before
	public void setUp() throws Exception {
		mDir = TestSupport.reset();
		// The list is static, so entries from an earlier test or from MainActivityTest are cleared
		// first.
		videos.clear();
		// Registered before any activity is built, so the first load of the list already reaches
		// it.
		Robolectric.buildContentProvider(FakeMediaStore.class).create("media");
	}

	/** adds a video to MediaStore, whose frame (as the host's retriever gives it) has one colour */
	private String addVideo(String name, int color) {
		String path = new File(mDir, name).getPath();
		Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		frame.eraseColor(color);
		// The shadow's getFrameAtTime() looks up time 1.
		ShadowMediaMetadataRetriever.addFrame(path, 1, frame);
		// Appending makes each new video the newest under the DESC sort.
		videos.add(new String[] {path, name});
		return path;
	}

	private static ListView videoList(MainActivity activity) {
		// Position 0 of the pager is the video tab.
		VideoLibraryFragment f = (VideoLibraryFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		return f.getListView();
	}

	private static String title(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.folder_browser_row_title)).getText().toString();
	}

	/** the centre pixel of a row's thumbnail */
	private static int thumbColor(ListView list, int row) {
		ImageView icon = (ImageView) list.getChildAt(row).findViewById(R.id.folder_browser_row_icon);
		Bitmap bmp = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		// The frame has a single colour, so any interior pixel tells which video's frame this row
		// shows.
		return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
	}

	@Test
	public void listsVideosNewestFirstWithThumbnailsAndOpensTheClickedOne() throws Exception {
		addVideo("old.mp4", Color.RED);
		String newPath = addVideo("new.mkv", Color.BLUE);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = videoList(activity);

		// new.mkv was added last, so it is row 0 with the blue frame, and old.mp4 is row 1 with
		// red.
		TestSupport.waitFor(() -> list.getChildCount() == 2
				&& thumbColor(list, 0) == Color.BLUE && thumbColor(list, 1) == Color.RED);
		assertEquals("new.mkv", title(list, 0));
		assertEquals("old.mp4", title(list, 1));
		TestSupport.screenshot(activity, "video_tab");

		// Clicking row 0 opens VideoEditActivity on that row's path.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoEditActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(newPath, started.getStringExtra(VideoEditActivity.VIDEO_PATH_DATA));
	}

	@Test
	public void refreshShowsAVideoAddedSinceInPlaceOfTheEmptyText() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = videoList(activity);
		View empty = ((View) list.getParent()).findViewById(R.id.emptyText);
		// With no videos, the empty text shows and the list is hidden.
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, list.getVisibility());

		// The video is added after the first load, so it appears only if Refresh queries again.
		addVideo("clip.mp4", Color.GREEN);
		shadowOf(activity).clickMenuItem(0);
		// Idling lets the reload finish before visibility and rows are checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("clip.mp4", title(list, 0));
	}
}
