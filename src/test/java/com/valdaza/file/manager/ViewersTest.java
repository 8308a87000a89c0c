/*
 * Drives the text editor and the GIF viewer under Robolectric, either by tapping a file in a
 * Browser and following the single open-with choice, or by building the activity straight from a
 * VIEW intent on a file. Each test writes its files into a fresh home folder made before it runs.
 * The tests then poll the editor's fields, since the text may appear only after setup returns. The
 * GIF test installs a Movie shadow that records the decoded size and counts draws, so the
 * Movie-based view can be checked without a native GIF decoder.
 */
package com.valdaza.file.manager;

import static com.valdaza.file.manager.Browser.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valdaza.apps.R;
import com.valdaza.file.manager.texteditor.TextEditor;
import com.valdaza.file.manager.viewer.GifView;
import com.valdaza.file.manager.viewer.GifViewer;
import com.valdaza.file.manager.viewer.GifWebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The text editor and the GIF viewer, reached through open-with. */
@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

	/**
	 * TemporaryFolder gives every test its own root and deletes it afterwards, so files written by
	 * one test never show up in another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Folder the Browser lists and the files under test are written to; made again before each
	 * test.
	 */
	private File home;

	@Before
	public void setUp() throws Exception {
		home = tmp.newFolder("home");
	}

	/** Taps name in RootBrowser, picks the only app open-with offers and starts it. */
	private <T extends Activity> T open(Browser browser, String name, Class<T> cls) {
		// The tap is expected to open the open-with dialog, and the count check fails the test if
		// more than one app offers to handle the file.
		browser.click(name);
		ListView apps = (ListView) dialog().findViewById(R.id.dialog_listview);
		assertEquals(1, apps.getAdapter().getCount());
		// The click passes a real row view, as a tap would; Robolectric records the start request
		// instead of launching it, so it is read back and started by hand.
		apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
		Intent intent = shadowOf(browser.activity).getNextStartedActivity();
		// Checking the component first makes a wrong handler fail with a clear class-name mismatch
		// rather than a cast error later.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, so the returned activity already has its views
		// inflated.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static String shown(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void textEditorSavesTheEditedTextAndABackup() throws Exception {
		File file = Browser.write(home, "f.txt", "text\n");
		// The extra Browser argument names the setting that the .bak check below relies on.
		TextEditor editor = open(new Browser(home, tmp.newFolder("two"), "fb_save_backup_on_file_edit"), "f.txt", TextEditor.class);
		EditText field = (EditText) editor.findViewById(R.id.text_field);
		// The field is polled rather than asserted at once, because it may be filled only after
		// the activity is set up.
		Browser.waitFor("the text", () -> "text\n".equals(field.getText().toString()));
		assertEquals("f.txt", shown(editor, R.id.text_editor_label));
		field.setText("new text");
		// Any edit puts an asterisk before the name as the unsaved marker; saving takes it off,
		// which is what the next wait polls for.
		assertEquals("* f.txt", shown(editor, R.id.text_editor_label));
		editor.findViewById(R.id.text_editor_save).performClick();
		Browser.waitFor("saved", () -> "f.txt".equals(shown(editor, R.id.text_editor_label)));
		assertEquals(editor.getString(R.string.tst_saved_file, "f.txt"), ShadowToast.getTextOfLatestToast());
		// The saved file holds exactly the new text, with no newline added, while the backup keeps
		// the content from before the save.
		assertEquals("new text", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertEquals("text\n", new String(Files.readAllBytes(new File(home, "f.txt.bak").toPath()), "UTF-8"));
		// A 100 KiB file (lines of 50 bytes) opens view-only with its first MAX_LINES + 1 lines, each on its own line.
		StringBuilder big = new StringBuilder();
		// Each line is "line " plus four digits, 40 spaces and a newline: 5 + 4 + 40 + 1 = 50
		// bytes, and 2048 lines give 102400 bytes, 100 KiB.
		for (int i = 0; i < 2048; i++) big.append(String.format("line %04d%40s\n", i, ""));
		EditText bigField = (EditText) edit(Browser.write(home, "big.txt", big.toString())).findViewById(R.id.text_field);
		Browser.waitFor("the first lines", () -> bigField.getText().length() > 0);
		assertEquals(big.substring(0, 1001 * 50), bigField.getText().toString());
		assertFalse(bigField.isEnabled());
	}

	/**
	 * Opens the editor straight from a file URI, bypassing the Browser and its open-with dialog.
	 */
	private static TextEditor edit(File file) {
		return Robolectric.buildActivity(TextEditor.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
	}

	@Test
	public void textEditorShowsABinaryManifestAsXmlTextAndAPlainOneAsItIs() throws Exception {
		// The sample is a compiled manifest, which the editor has to turn back into XML text
		// before showing it.
		TextEditor editor = edit(Samples.binaryManifest(home));
		EditText field = (EditText) editor.findViewById(R.id.text_field);
		Browser.waitFor("the manifest", () -> field.getText().length() > 0);
		// aapt adds the framework's version attributes; they vary with it.
		assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " android:versionCode=\"7\" package=\"com.example.tiny\">\n"
				+ "    <application android:label=\"Tiny &amp; small\" android:debuggable=\"true\">\n    </application>\n</manifest>\n",
				field.getText().toString().replaceAll(" (android:compileSdk|platformBuild)\\w*=\"[^\"]*\"", ""));
		// Decoded content is read-only, and the save button is hidden entirely rather than just
		// disabled.
		assertFalse(field.isEnabled());
		assertEquals(View.GONE, editor.findViewById(R.id.text_editor_save).getVisibility());
		// A manifest that is already text, under the same file name, must come through unchanged,
		// so the file name alone does not trigger decoding.
		File plain = Browser.write(tmp.newFolder("plain"), "AndroidManifest.xml", "<manifest package=\"p\" />\n");
		EditText plainField = (EditText) edit(plain).findViewById(R.id.text_field);
		Browser.waitFor("the plain manifest", () -> "<manifest package=\"p\" />\n".equals(plainField.getText().toString()));
	}

	/** Robolectric has no GIF decoder for Movie: this one reads the GIF's size with ImageIO and counts the frames drawn. */
	@Implements(Movie.class)
	public static class ShadowGifMovie {
		/**
		 * Shadow of the most recently decoded movie; the GIF test reads its draw count for the
		 * movie the view holds.
		 */
		static ShadowGifMovie last;
		/**
		 * Size taken from the decoded image, and the number of nDraw calls so far.
		 */
		int width, height, draws;

		@Implementation
		protected static Movie nativeDecodeStream(InputStream in) throws IOException {
			// ImageIO reads the first frame, which is enough to learn the image's size.
			BufferedImage image = ImageIO.read(in);
			// The Movie is built by reflection through its constructor taking a long, and the
			// shadow attached to it is then filled in.
			Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
			ShadowGifMovie shadow = Shadow.extract(movie);
			shadow.width = image.getWidth();
			shadow.height = image.getHeight();
			last = shadow;
			return movie;
		}

		@Implementation
		protected int width() {
			return width;
		}

		@Implementation
		protected int height() {
			return height;
		}

		@Implementation
		protected int duration() {
			return 0; // one frame, as Android gives for a still GIF
		}

		@Implementation
		protected boolean setTime(int time) {
			// Accepting every time value lets the view draw whatever clock it passes.
			return true;
		}

		@Implementation
		protected void nDraw(long canvas, float x, float y, long paint) {
			// Counting is enough, since the test only asks whether each draw of the view reaches
			// the movie.
			draws++;
		}
	}

	@Test
	@Config(shadows = ShadowGifMovie.class)
	public void gifViewerShowsTheGifInAWebViewOrPlaysItWithMovie() throws Exception {
		File gif = Samples.gif(home, 4, 3);
		// Without the decoder extra the viewer shows the GIF in a WebView, which sits two levels
		// below the content frame.
		GifViewer web = open(new Browser(home, tmp.newFolder("two")), "a.gif", GifViewer.class);
		GifWebView webView = (GifWebView) ((ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// The WebView loads a file URL built from the GIF's path.
		assertEquals("file://" + gif.getPath(), shadowOf(webView).getLastLoadedUrl());
		// The KEY_VIEW extra set to GIF_DECODER selects the Movie-based GifView instead.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(gif)).putExtra(GifViewer.KEY_VIEW, GifViewer.GIF_DECODER);
		// visible() attaches the window, so the view is laid out and gets a real size.
		GifViewer decoder = Robolectric.buildActivity(GifViewer.class, intent).setup().visible().get();
		GifView gifView = (GifView) ((ViewGroup) ((ViewGroup) decoder.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// The view sizes itself to the GIF's 4x3 pixels, which come from the shadow's width and
		// height.
		assertEquals("4x3", gifView.getWidth() + "x" + gifView.getHeight());
		// Draws made during layout are taken as the baseline, so exactly one more nDraw must
		// follow the single draw call.
		int draws = ShadowGifMovie.last.draws;
		gifView.draw(new Canvas(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
		assertEquals(draws + 1, ShadowGifMovie.last.draws);
	}
}
