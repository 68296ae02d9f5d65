/*
 * Robolectric tests of the GIF tab, run against two real GIF files. setUp writes two GIFs with
 * different modification times into the animation directory and a cyan PNG icon for each into the
 * icon directory. It then starts MainActivity on tab 2 and fetches the fragment the pager created
 * there. rows() reads the list adapter's items, and longPress() drives a row's context menu. Each
 * test acts through the UI, then checks the files on disk and the list order that results.
 */
package roman10.video.videotogif;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roman10.TestSupport;
import roman10.model.FolderRecord;
import roman10.utils.Constants;

/** The Gif tab on two GIFs with their icons: listing, opening, rename, move and delete. */
@RunWith(RobolectricTestRunner.class)
public class GifLibraryFragmentTest {
	/** A one-pixel GIF. */
	private static final byte[] GIF = Base64.decode("R0lGODlhAQABAIAAAP8AAAAAACH5BAAAAAAALAAAAAABAAEAAAICRAEAOw==", 0);
	/**
	 * older and newer differ only in modification time, which is what decides their order in the
	 * list.
	 */
	private File ext, older, newer;
	/**
	 * Kept so the tests can check that each icon is renamed or deleted together with its GIF.
	 */
	private String iconDir;
	private MainActivity main;
	private GifLibraryFragment fragment;

	@Before
	public void setUp() throws Exception {
		// The directory reset() returns; the move test creates its target folder inside it.
		ext = TestSupport.reset();
		Constants c = Constants.getInstance(RuntimeEnvironment.getApplication());
		iconDir = c.gifIconDir;
		// 1000000000000 ms and 1300000000000 ms are 300000000000 ms apart, so a newest-first order
		// puts newer in row 0 and older in row 1.
		older = gif(c.gifAniDir + "older.gif", 1000000000000L);
		newer = gif(c.gifAniDir + "newer.gif", 1300000000000L);
		// Extra value 2 opens the third tab, so setup() creates the GIF fragment before any test
		// reads it.
		main = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra(Constants.MAIN_ACTIVITY_INIT_TAB, 2)).setup().get();
		// Draining the main looper lets work posted during activity setup finish before the
		// fragment and its list are read.
		shadowOf(Looper.getMainLooper()).idle();
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
		// finds the page at position 2.
		fragment = (GifLibraryFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":2");
	}

	/**
	 * Derives the icon path by string replacement, so .../ani/older.gif gets .../icon/older.png;
	 * this only works while gifAniDir contains "/ani/" and gifIconDir is the same path with
	 * "/icon/" instead.
	 */
	private File gif(String path, long time) throws Exception {
		FileOutputStream out = new FileOutputStream(path);
		out.write(GIF);
		out.close();
		Bitmap icon = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.CYAN);
		out = new FileOutputStream(path.replace("/ani/", "/icon/").replace(".gif", ".png"));
		icon.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		File f = new File(path);
		// The modification time is set after both writes, because writing the file would otherwise
		// leave the time of the write in place.
		f.setLastModified(time);
		return f;
	}

	/**
	 * The assertions compare this list with lists of path strings, so they pass only when the
	 * adapter's items are the path Strings themselves.
	 */
	private List<Object> rows() {
		ListView list = fragment.getListView();
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i));
		return rows;
	}

	/** Long press on a row, then the context menu item (0 Share, 1 Rename, 2 Move, 3 Delete). */
	private void longPress(int row, int item) {
		ListView list = fragment.getListView();
		// Calls the long-click listener directly, with a null view and an id equal to the
		// position; the menu then shows as an AlertDialog whose item is clicked by index.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Idling runs whatever the chosen menu action posted, so callers can assert on files and
		// rows straight away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsNewestFirstAndOpensTheClickedGif() throws Exception {
		// Row 0 is newer because its modification time is the later one.
		assertEquals(Arrays.asList(newer.getPath(), older.getPath()), rows());
		TestSupport.screenshot(main, "gif_tab");
		ListView list = fragment.getListView();
		// Position 1 is older, given the newest-first order checked just above.
		list.performItemClick(list.getChildAt(1), 1, 1);

		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(GifViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(older.getPath(), started.getStringExtra(GifViewActivity.GIFVIEW_FILE_NAME));
		GifViewActivity view = Robolectric.buildActivity(GifViewActivity.class, started).setup().get();
		WebView web = (WebView) view.findViewById(R.id.gif_view);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(Uri.fromFile(older).toString()));
	}

	@Test
	public void renameRefusesAnExistingName() {
		// Row 1 (older), menu item 1 (Rename).
		longPress(1, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText) dialog.findViewById(R.id.dialog_rename_name_edit);
		// The name of a file already in the folder: the rename must show a toast, keep the dialog
		// open and leave older.gif in place.
		name.setText("newer.gif");
		dialog.findViewById(R.id.dialog_rename_btn1).performClick();
		assertEquals("File already exist", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertTrue(older.exists());

		// The same dialog then accepts a free name; success closes it.
		name.setText("renamed.gif");
		dialog.findViewById(R.id.dialog_rename_btn1).performClick();
		assertFalse(dialog.isShowing());
		File renamed = new File(older.getParent(), "renamed.gif");
		// The icon follows the GIF's new base name: renamed.gif gets renamed.png.
		assertTrue(renamed.exists() && new File(iconDir + "renamed.png").exists());
		assertFalse(older.exists() || new File(iconDir + "older.png").exists());
		// The list has been reloaded, and renamed.gif takes older's place after newer.
		assertEquals(Arrays.asList(newer.getPath(), renamed.getPath()), rows());
	}

	@Test
	public void moveGoesToTheFolderPickedInFolderBrowser() {
		File dest = new File(ext, "picked");
		dest.mkdir();
		// Row 0 (newer), menu item 2 (Move), which starts FolderBrowser through an intent that is
		// read back on the next line.
		longPress(0, 2);
		Intent started = shadowOf(main).getNextStartedActivity();
		FolderBrowser browser = Robolectric.buildActivity(FolderBrowser.class, started).setup().get();
		ListView folders = browser.getListView();
		// Selects the row whose rPath equals the new folder, so the confirm button returns that
		// folder.
		for (int i = 0; i < folders.getCount(); i++)
			if (((FolderRecord) folders.getItemAtPosition(i)).rPath.equals(dest.getPath()))
				shadowOf(folders).performItemClick(i);
		browser.findViewById(R.id.folderbrowser_confirm).performClick();
		assertTrue(browser.isFinishing());

		// The browser was built separately, so its result is handed to main by hand; the move
		// happens only once main receives it.
		shadowOf(main).receiveResult(started, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		assertFalse(newer.exists());
		assertTrue(new File(dest, "newer.gif").exists());
	}

	@Test
	public void deleteAfterYesRemovesGifAndIcon() {
		// Row 0 (newer), menu item 3 (Delete); nothing is removed until the confirmation's
		// positive button is pressed.
		longPress(0, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the deletion and the list reload finish before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(newer.exists() || new File(iconDir + "newer.png").exists());
		assertEquals(Arrays.asList(older.getPath()), rows());
	}
}
