/*
 * Tests how a panel lists a folder. setUp makes a subfolder and three files with known sizes and
 * modification times. Each test opens a Browser on that folder plus a second, empty one, then
 * drives toolbar items, popup entries, the filter box or StatFs figures and compares what the
 * panel shows. sort() chains on the panel's current state, so each sort step also depends on the
 * step before it.
 */
package com.valdaza.file.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.toolbar.FileListToolbar.ToolbarItem;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.valdaza.roothelper.Remounter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** How a folder is shown: sorting, view modes, the filter and the storage bar. */
@RunWith(RobolectricTestRunner.class)
public class ListTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A fresh folder for each test, so the expected listings never see leftovers from another
	 * test.
	 */
	private File home;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
		new File(home, "d").mkdir();
		// Sizes 30, 10, 20 bytes; a.txt is the oldest, b.log the newest.
		Browser.write(home, "a.txt", "0123456789012345678901234567890".substring(1)).setLastModified(1000000000000L);
		Browser.write(home, "b.log", "0123456789").setLastModified(3000000000000L);
		Browser.write(home, "c.dat", "01234567890123456789").setLastModified(2000000000000L);
	}

	/**
	 * Opens the sort popup, picks the entry with that title and compares the whole listing, ".."
	 * row included.
	 */
	private void sort(Browser browser, int title, String... expected) {
		browser.tool(ToolbarItem.SORT_TYPE);
		browser.popup(title);
		assertEquals(Arrays.asList(expected), browser.names());
	}

	@Test
	public void sortsByEachKindWithFoldersFirstOrNot() throws Exception {
		Browser browser = new Browser(home, tmp.newFolder("two"));
		// Default order: ".." first, then folders, then files by name ascending.
		browser.shows(home, "..", "d", "a.txt", "b.log", "c.dat");
		sort(browser, R.string.s_name_desc, "..", "d", "c.dat", "b.log", "a.txt");
		// By size: b.log (10) < c.dat (20) < a.txt (30); folders stay on top.
		sort(browser, R.string.s_size_asc, "..", "d", "b.log", "c.dat", "a.txt");
		sort(browser, R.string.s_size_desc, "..", "d", "a.txt", "c.dat", "b.log");
		// By the times set in setUp: a.txt 1e12 ms < c.dat 2e12 < b.log 3e12.
		sort(browser, R.string.s_date_asc, "..", "d", "a.txt", "c.dat", "b.log");
		sort(browser, R.string.s_date_desc, "..", "d", "b.log", "c.dat", "a.txt");
		// By extension: dat < log < txt, so c.dat, b.log, a.txt.
		sort(browser, R.string.s_type_asc, "..", "d", "c.dat", "b.log", "a.txt");
		sort(browser, R.string.s_type_desc, "..", "d", "a.txt", "b.log", "c.dat");
		sort(browser, R.string.s_name_asc, "..", "d", "a.txt", "b.log", "c.dat");
		// The folders-first entry is a toggle that keeps the sort kind.
		sort(browser, R.string.folders_first, "..", "a.txt", "b.log", "c.dat", "d");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewModesSwitchListAndGridAndRowDetails() throws Exception {
		// A 3 by 5 picture filled with red, so the row icon can be checked for size and colour.
		BufferedImage red = new BufferedImage(3, 5, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 3; x++) for (int y = 0; y < 5; y++) red.setRGB(x, y, Color.RED);
		ImageIO.write(red, "png", new File(home, "p.png"));
		// These names say picture and video but hold text, so no thumbnail can be made from them.
		Browser.write(home, "o.png", "not a picture");
		Browser.write(home, "n.mp4", "not a video");
		Browser browser = new Browser(home, tmp.newFolder("two"));
		// Rows by name: 0 "..", 1 d, 2 a.txt, 3 b.log, 4 c.dat, 5 n.mp4, 6 o.png, 7 p.png.
		browser.shows(home, "..", "d", "a.txt", "b.log", "c.dat", "n.mp4", "o.png", "p.png");
		ListView list = (ListView) browser.list().mRootView.findViewById(R.id.listview);
		// The picture's row shows the picture itself (3x5 red), not the generic image icon.
		Browser.waitFor("the thumbnail", () -> {
			// Row 7 is p.png; the thumbnail may arrive late, hence the wait.
			ImageView icon = (ImageView) list.getAdapter().getView(7, null, list).findViewById(R.id.file_icon);
			Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
			// Pixel (1, 2) is the middle of the 3 by 5 picture.
			return bitmap.getWidth() == 3 && bitmap.getHeight() == 5 && bitmap.getPixel(1, 2) == Color.RED;
		});
		// A file that is no picture or video keeps the generic icon of its kind.
		assertNotNull(((BitmapDrawable) browser.info("n.mp4").getFileIcon()).getBitmap());
		// Decoding fails for both files, yet each icon is still a bitmap.
		assertNotNull(((BitmapDrawable) browser.info("o.png").getFileIcon()).getBitmap());
		File saved = new File(tmp.getRoot(), "saved.png");
		// After the save, the saved file must no longer be held open by this process, and its
		// pixel must still be red.
		assertTrue(ThumbnailUtil.saveBitmapToFile(((BitmapDrawable) browser.info("p.png").getFileIcon()).getBitmap(), saved.getPath()));
		assertFalse(Samples.isOpen(saved));
		assertEquals(Color.RED, ImageIO.read(saved).getRGB(1, 2));
		// Row 2 is a.txt: 30 bytes, shown with its permissions.
		View row = list.getAdapter().getView(2, null, list);
		assertEquals(Formatter.formatFileSize(browser.activity, 30) + " rw-r--r--",
				((TextView) row.findViewById(R.id.file_info)).getText().toString());
		// The date line holds the year of a.txt's modification time set in setUp.
		assertTrue(((TextView) row.findViewById(R.id.file_date)).getText().toString().contains("2001"));
		browser.tool(ToolbarItem.FILE_VIEW);
		browser.popup(R.string.fb_simple_gridview);
		// Grid mode hides the list and shows the grid view.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, browser.list().mRootView.findViewById(R.id.gridview).getVisibility());
		browser.tool(ToolbarItem.FILE_VIEW);
		browser.popup(R.string.fb_simple_listview);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The simple list hides each row's info block; the detailed list shows it again.
		assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.file_info_layout).getVisibility());
		browser.tool(ToolbarItem.FILE_VIEW);
		browser.popup(R.string.fb_detailed_listview);
		assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.file_info_layout).getVisibility());
	}

	@Test
	public void filterNarrowsTheListAndCancelRestoresIt() throws Exception {
		Browser browser = new Browser(home, tmp.newFolder("two"));
		browser.shows(home, "..", "d", "a.txt", "b.log", "c.dat");
		browser.tool(ToolbarItem.FILTER);
		// The filter tool opens the filter bar above the list.
		assertEquals(View.VISIBLE, browser.list().mFilterLayout.getVisibility());
		// "T" keeps a.txt and c.dat, so matching ignores case; "..", d and b.log drop out.
		browser.list().mFilter.setText("T");
		assertEquals(Arrays.asList("a.txt", "c.dat"), browser.names());
		// Cancel brings every row back and empties the filter text.
		browser.list().mRootView.findViewById(R.id.cancel_filter).performClick();
		assertEquals(Arrays.asList("..", "d", "a.txt", "b.log", "c.dat"), browser.names());
		assertEquals("", browser.list().mFilter.getText().toString());
	}

	@Test
	public void storageBarShowsTheMountOfTheFolder() throws Exception {
		// The mount is looked up from home's canonical path.
		String mount = Remounter.getMountFromPath(home.getCanonicalPath()).getMountPoint();
		// 1000 blocks in all, 400 free and 300 available: used is shown as 1000 - 300 = 700 blocks
		// and free as 300, so the free-but-unavailable blocks count as used.
		ShadowStatFs.registerStats(mount, 1000, 400, 300);
		// The extra argument names the storage bar setting, which is off by default.
		Browser browser = new Browser(home, tmp.newFolder("two"), "fb_show_storage_bar");
		browser.shows(home, "..", "d", "a.txt", "b.log", "c.dat");
		View root = browser.list().mRootView;
		assertEquals(View.VISIBLE, root.findViewById(R.id.linear_colorbar).getVisibility());
		assertEquals(mount, ((TextView) root.findViewById(R.id.storageChartLabel)).getText().toString());
		long block = ShadowStatFs.BLOCK_SIZE;
		assertEquals(browser.activity.getString(R.string.tv_used, Formatter.formatShortFileSize(browser.activity, 700 * block)),
				((TextView) root.findViewById(R.id.usedStorageText)).getText().toString());
		assertEquals(browser.activity.getString(R.string.tv_free, Formatter.formatShortFileSize(browser.activity, 300 * block)),
				((TextView) root.findViewById(R.id.freeStorageText)).getText().toString());
	}
}
