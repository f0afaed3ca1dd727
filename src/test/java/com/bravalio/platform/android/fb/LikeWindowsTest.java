/*
 * Robolectric tests of MafiaLikesWindow and ApplyFacebookLikeWindow. Each window gets its
 * pictures, and the apply window also its layout files, from the platform or from copies kept in
 * the external downloads image folder, then adds a view to the activity's window manager. setUp
 * serves a folder named after game id 12, signs in Ann and adds page1 with 41 likes. Tests place
 * files either in served, to force downloads, or in downloads, to use kept copies.
 * failFirstAnswers swaps in a local HttpServer that fails the first request for each file. Windows
 * and toasts appear asynchronously, so awaitWindow and awaitToast poll while idling the main
 * looper.
 */
package com.bravalio.platform.android.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;
import com.bravalio.platform.server.PlatformServer;
import com.facebook.FacebookHolder;
import com.facebook.widget.LikeView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LikeWindowsTest {
	/**
	 * The mafia window's six pictures, each stored as 12_mf_likes_<name>.png.
	 */
	private static final String[] MAFIA = { "background", "back", "title", "task_and_reward", "task_background", "fblogo" };
	private static final String LIKE_URL = "https://www.facebook.com/page1";
	/**
	 * Child 0 is the back button and child 1 is the LikeView; the apply tests read them by those
	 * positions.
	 */
	private static final String LAYOUT = "<LinearLayout"
			+ " xmlns:android=\"http://schemas.android.com/apk/res/android\""
			+ " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">"
			+ "<Button android:id=\"@+id/fb_like_back\" android:layout_width=\"48dp\" android:layout_height=\"48dp\"/>"
			+ "<com.facebook.widget.LikeView android:id=\"@+id/fb_like\" android:layout_width=\"80dp\""
			+ " android:layout_height=\"30dp\"/></LinearLayout>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Activity activity;
	private PlatformServer server;
	private File served;
	private File downloads;
	private HttpServer flaky;

	@Before
	public void setUp() throws Exception {
		// Mounted storage lets getExternalFilesDir return the folder that kept files go to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// As on a device, a body that is no picture decodes to none.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Constant.activity = activity;
		Constant.resPackageName = "com.bravalio.platform.android";
		Constant.gameID = 12;
		// served is served/12 and the server root is its parent, so files are looked up under the
		// game id folder.
		served = tmp.newFolder("served", "12");
		File data = tmp.newFile("data.json");
		Files.write(data.toPath(), "{}".getBytes("UTF-8"));
		server = new PlatformServer(0, data, served.getParentFile());
		Constant.platformURL = server.url();
		downloads = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "image");
		FacebookHolder.signIn("fb1", "Ann", "ann@example.com", "female", "token1");
		// Page1 starts at 41 likes, so one click on the like view makes 42.
		FacebookHolder.addPage("page1", 41);
	}

	@After
	public void tearDown() {
		server.stop();
		if (flaky != null) {
			flaky.stop(0);
		}
		FacebookHolder.reset();
		Constant.activity = null;
		Constant.resPackageName = "";
		Constant.gameID = 0;
		Constant.platformURL = "";
	}

	@Test
	public void mafiaWindowDownloadsItsPicturesAndShows() throws Exception {
		mafiaPictures(served);
		new MafiaLikesWindow(activity, LIKE_URL, "page1");
		assertMafiaWindow();
		for (String name : MAFIA) {
			assertTrue(name, new File(downloads, "12_mf_likes_" + name + ".png").isFile());
		}
	}

	@Test
	public void mafiaWindowShowsFromTheKeptPictures() throws Exception {
		mafiaPictures(downloads);
		new MafiaLikesWindow(activity, LIKE_URL, "page1");
		assertMafiaWindow();
	}

	@Test
	public void mafiaWindowFetchesAKeptPictureThatIsNewerOnThePlatformAgain() throws Exception {
		mafiaPictures(downloads);
		File kept = new File(downloads, "12_mf_likes_title.png");
		// The kept title is dated one hour back while the platform has a newer copy in another
		// colour. The loop reads the kept file again until its pixel has that colour, ignoring
		// decode errors while the file is being written.
		kept.setLastModified(System.currentTimeMillis() - 3600000);
		png(new File(served, "12_mf_likes_title.png"), 0xff405060);
		new MafiaLikesWindow(activity, LIKE_URL, "page1");
		awaitWindow();
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
			Bitmap picture = null;
			try {
				picture = BitmapFactory.decodeFile(kept.getPath());
			} catch (RuntimeException stillBeingWritten) {
			}
			if (picture != null && picture.getPixel(0, 0) == 0xff405060) {
				break;
			}
			assertTrue("the kept picture was not fetched again", System.currentTimeMillis() < end);
		}
	}

	@Test
	public void applyWindowBuildsItsLayoutWithThePicturesAndCloses() throws Exception {
		applyFiles(served);
		applyWindow("12_fb_like_window.xml");

		ViewGroup window = (ViewGroup) awaitWindow();
		// Three files are kept: the layout and its two pictures.
		assertEquals(3, downloads.list().length);
		View back = window.getChildAt(0);
		LikeView like = (LikeView) window.getChildAt(1);
		assertEquals(0xff803020, color(back.getBackground()));
		assertEquals(0xff206030, color(like.getBackground()));
		assertEquals("Like", like.getText().toString());
		// The like click raises page1 from 41 to 42. The back click, once the looper idles,
		// removes the window.
		like.performClick();
		assertEquals(42, likeAmount("page1"));
		back.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(window());
	}

	@Test
	public void unknownPageShowsNoWindowButTheAuthErrorToast() throws Exception {
		// An unknown page shows the reach-error toast and no window. With Constant.activity null,
		// Xinyd refuses the call with XinydCallMethodBeforeInitException.
		new MafiaLikesWindow(activity, LIKE_URL, "nopage");
		assertEquals("Could not reach the Facebook page", awaitToast());
		assertNull(window());

		Constant.activity = null;
		try {
			Xinyd.getFacebookLikeAmount("page1", null);
			fail();
		} catch (XinydCallMethodBeforeInitException e) {
		}
	}

	@Test
	public void mafiaWindowShowsWhenEachPictureCameOnARetry() throws Exception {
		mafiaPictures(served);
		// The first request for each png answers 503, yet the window shows with every picture, no
		// toast, and no thread left counting.
		failFirstAnswers(".png");
		new MafiaLikesWindow(activity, LIKE_URL, "page1");
		assertMafiaWindow();
		assertNoErrorNorCountingLeft();
	}

	@Test
	public void applyWindowShowsWhenEachPictureCameOnARetry() throws Exception {
		applyFiles(served);
		failFirstAnswers(".png");
		applyWindow("12_fb_like_window.xml");
		ViewGroup window = (ViewGroup) awaitWindow();
		assertEquals(0xff803020, color(window.getChildAt(0).getBackground()));
		assertEquals(0xff206030, color(window.getChildAt(1).getBackground()));
		assertNoErrorNorCountingLeft();
	}

	@Test
	public void applyWindowShowsFromKeptFilesNamedInCapitals() throws Exception {
		applyFiles(downloads);
		// A kept layout whose name is in mixed case is still found and used.
		Files.write(new File(downloads, "12_Fb_Like_Extra.xml").toPath(), LAYOUT.getBytes("UTF-8"));
		applyWindow("12_fb_like_window.xml", "12_Fb_Like_Extra.xml");
		awaitWindow();
	}

	@Test
	public void aFileThatFailsToDownloadIsReportedAndNotKept() throws Exception {
		mafiaPictures(served);
		// Because invalid image data no longer decodes, an HTML body under a png name fails. The
		// failure ends in the network toast, and the file is not kept.
		Files.write(new File(served, "12_mf_likes_title.png").toPath(), "<html>Not found</html>".getBytes("UTF-8"));
		new MafiaLikesWindow(activity, LIKE_URL, "page1");
		assertEquals("Network error, please check your connection", awaitToast());
		assertFalse(new File(downloads, "12_mf_likes_title.png").exists());

		ShadowToast.reset();
		applyFiles(served);
		Files.write(new File(served, "12_fb_like_button.png").toPath(), "<html>Not found</html>".getBytes("UTF-8"));
		applyWindow("12_fb_like_window.xml");
		assertEquals("Network error, please check your connection", awaitToast());
		assertFalse(new File(downloads, "12_fb_like_button.png").exists());
	}

	@Test
	public void applyWindowReportsALayoutFileItCannotFetch() throws Exception {
		applyFiles(served);
		// Failing the layout's first request ends in the network toast.
		failFirstAnswers(".xml");
		applyWindow("12_fb_like_window.xml");
		assertEquals("Network error, please check your connection", awaitToast());
	}

	@Test
	public void countsOfDownloadsFinishingTogetherAreAllKept() throws Exception {
		// Both windows open with an unknown page, so they only toast. Each then has its private
		// changeDownloadNumber run 20000 times on each of four threads, and the static imgNumber
		// must rise by exactly 4 × 20000 = 80000, which holds only if no increment is lost.
		Object[] windows = { new MafiaLikesWindow(activity, LIKE_URL, "nopage"), new ApplyFacebookLikeWindow(activity,
				LIKE_URL, "nopage", new ArrayList<String>(), new HashMap<String, String>()) };
		awaitToast();
		for (final Object window : windows) {
			final Method count = window.getClass().getDeclaredMethod("changeDownloadNumber");
			count.setAccessible(true);
			Field counted = window.getClass().getDeclaredField("imgNumber");
			counted.setAccessible(true);
			// imgNumber is static, so it is read with a null target.
			int before = ((Number) counted.get(null)).intValue();
			Thread[] downloads = new Thread[4];
			for (int i = 0; i < downloads.length; i++) {
				(downloads[i] = new Thread(() -> {
					for (int j = 0; j < 20000; j++) {
						try {
							count.invoke(window);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				})).start();
			}
			for (Thread download : downloads) {
				download.join();
			}
			assertEquals(before + 80000, ((Number) counted.get(null)).intValue());
		}
	}

	private static void mafiaPictures(File folder) throws Exception {
		for (int i = 0; i < MAFIA.length; i++) {
			// The colours run from 0xff102030 to 0xff102035, one per picture, so the six stay
			// distinguishable.
			png(new File(folder, "12_mf_likes_" + MAFIA[i] + ".png"), 0xff102030 + i);
		}
	}

	private static void applyFiles(File folder) throws Exception {
		png(new File(folder, "12_fb_like_back.png"), 0xff803020);
		png(new File(folder, "12_fb_like_button.png"), 0xff206030);
		Files.write(new File(folder, "12_fb_like_window.xml").toPath(), LAYOUT.getBytes("UTF-8"));
	}

	/** Opens the like window with its layout file and two pictures, the file names after the layout's. */
	private void applyWindow(String... files) {
		// Maps each view id name in the layout to the base name of its picture file.
		HashMap<String, String> pictures = new HashMap<String, String>();
		pictures.put("fb_like_back", "12_fb_like_back");
		pictures.put("fb_like", "12_fb_like_button");
		ArrayList<String> names = new ArrayList<String>(Arrays.asList(files));
		names.addAll(Arrays.asList("12_fb_like_back.png", "12_fb_like_button.png"));
		new ApplyFacebookLikeWindow(activity, LIKE_URL, "page1", names, pictures);
	}

	/** Serves the platform's pictures, failing the first answer for each name that ends so. */
	private void failFirstAnswers(final String ending) throws Exception {
		// A synchronized set, because requests may be handled on several threads. add returns true
		// only the first time for a name, so only that request fails.
		final Set<String> failed = Collections.synchronizedSet(new HashSet<String>());
		flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		flaky.createContext("/assets/img/mobile_img/", exchange -> {
			// The name keeps its folder, e.g. 12/12_fb_like_back.png, and is read relative to
			// served's parent.
			String name = exchange.getRequestURI().getPath().substring("/assets/img/mobile_img/".length());
			if (name.endsWith(ending) && failed.add(name)) {
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAVAILABLE, -1);
			} else {
				byte[] body = Files.readAllBytes(new File(served.getParentFile(), name).toPath());
				exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		flaky.start();
		Constant.platformURL = "http://127.0.0.1:" + flaky.getAddress().getPort() + "/";
	}

	/** No error toast, and no download thread left inside the count. */
	private void assertNoErrorNorCountingLeft() throws Exception {
		// Waits up to 10 seconds until no live thread has changeDownloadNumber on its stack, then
		// idles the looper and checks that no toast was shown.
		for (long end = System.currentTimeMillis() + 10000; counting(); Thread.sleep(20)) {
			assertTrue("a download thread stays in the count", System.currentTimeMillis() < end);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	private static boolean counting() {
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(frame -> frame.getMethodName().equals("changeDownloadNumber"));
	}

	private static String awaitToast() throws InterruptedException {
		// Polls every 20 ms for up to 10 seconds, idling the main looper so that queued toasts get
		// shown.
		for (long end = System.currentTimeMillis() + 10000; ShadowToast.getTextOfLatestToast() == null; Thread.sleep(20)) {
			assertTrue("no toast", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** The page's like count as Xinyd gives it to a game. */
	private static int likeAmount(String pageId) throws Exception {
		// -1 means no answer yet and -2 means onFailed. The loop stops on an answer or after 10
		// seconds, in which case it returns -1.
		final AtomicInteger amount = new AtomicInteger(-1);
		Xinyd.getFacebookLikeAmount(pageId, new Xinyd.GetFacebookLikeAmountCompleteListener() {
			@Override
			public void onComplete(int likes) {
				amount.set(likes);
			}

			@Override
			public void onFailed(Exception e) {
				amount.set(-2);
			}
		});
		for (long end = System.currentTimeMillis() + 10000; amount.get() == -1 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return amount.get();
	}

	/** Shown with the six pictures (each its own colour), the like button and the three texts. */
	private void assertMafiaWindow() throws Exception {
		Set<Integer> colors = new HashSet<Integer>();
		List<String> texts = new ArrayList<String>();
		// A set of colours, so six distinct pictures give size 6. Texts are collected in view-tree
		// order.
		collect(awaitWindow(), colors, texts);
		assertEquals(6, colors.size());
		assertTrue(colors.contains(0xff102030) && colors.contains(0xff102035));
		assertEquals(Arrays.asList("Fans activity", "Fans task", "Like our Facebook page to get your reward", "Like"), texts);
	}

	/**
	 * Walks depth-first, taking a view's own background and text before those of its children.
	 */
	private static void collect(View view, Set<Integer> colors, List<String> texts) {
		if (view.getBackground() instanceof BitmapDrawable) {
			colors.add(color(view.getBackground()));
		}
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), colors, texts);
		}
	}

	private static int color(Drawable picture) {
		// Pictures are filled with one colour, so pixel (0,0) identifies them.
		return ((BitmapDrawable) picture).getBitmap().getPixel(0, 0);
	}

	private static void png(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		// Writes a 4×4 PNG filled with one colour, creating the parent folders first.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private View awaitWindow() throws InterruptedException {
		// Gives up with an AssertionError after 10 seconds without a window.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (window() != null) {
				return window();
			}
		}
		throw new AssertionError("no window shown");
	}

	/** The window the SDK added to the activity's window manager (not the activity's nor a dialog's). */
	private View window() {
		ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
		for (View view : windowManager.getViews()) {
			// Skips the DecorView views and returns the first other view found, or null when there
			// is none.
			if (!view.getClass().getName().endsWith("DecorView")) {
				return view;
			}
		}
		return null;
	}
}
