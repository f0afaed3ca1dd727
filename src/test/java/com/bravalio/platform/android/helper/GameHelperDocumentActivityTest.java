/*
 * Robolectric tests that drive GameHelperDocumentActivity against a local PlatformServer fed from
 * a JSON file, then check titles, menu rows, tabs and pager pages by gathering the texts of shown
 * TextViews. setUp fills the static Constant fields and starts a server, and start() builds the
 * activity and pumps the main looper until the help list has arrived. Helpers click views by their
 * visible text, or click the back control. tearDown stops the server and resets every Constant
 * field the tests or the activity touch, because those statics outlive each test.
 */
package com.bravalio.platform.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.server.PlatformServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow is a fake that calls the listener on every setCurrentTab, even
 * for the tab already shown, and keeps the indicators out of the TabWidget; these two empty shadows
 * put the real TabHost back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GameHelperDocumentActivityTest.RealTabHost.class, GameHelperDocumentActivityTest.RealTabSpec.class})
public class GameHelperDocumentActivityTest {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// A fresh folder for each test: its root is the server's image folder and also holds the data
	// files some tests write.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private PlatformServer server;

	@Before
	public void setUp() throws Exception {
		Constant.resPackageName = "com.bravalio.platform.android";
		// 107 is the game whose menu shows plain titles; the first test switches to 5 to see
		// prefixed ones.
		Constant.gameID = 107;
		// new File(URI) needs a file: URI, so help.json must sit unpacked on the test classpath,
		// not inside a jar.
		server = serve(new File(getClass().getResource("/helper/help.json").toURI()));
	}

	@After
	public void tearDown() {
		server.stop();
		Constant.resPackageName = "";
		Constant.platformURL = "";
		Constant.gameID = 0;
		// -1 is also the value the activity leaves behind after a target was opened (see the
		// target test).
		Constant.helperTargetId = -1;
		Constant.helperTargetTiele = "";
		Constant.targetDocumentObject = null;
	}

	private PlatformServer serve(File data) throws Exception {
		// Port 0 lets the OS pick a free port. Each server, including those restarted inside a
		// test, then rewrites platformURL to its real address.
		PlatformServer s = new PlatformServer(0, data, tmp.getRoot());
		Constant.platformURL = s.url();
		return s;
	}

	/** Starts the activity and waits until the list has been shown or the activity gave up. */
	private GameHelperDocumentActivity start() throws Exception {
		GameHelperDocumentActivity a = Robolectric.buildActivity(GameHelperDocumentActivity.class).setup().get();
		// The list may arrive after setup() returns, so the looper is idled every 10 ms until
		// there is a title, the activity finishes (the failure paths), or 15 s pass.
		long deadline = System.currentTimeMillis() + 15000;
		while (!a.isFinishing() && a.getTitleText().length() == 0 && System.currentTimeMillis() < deadline) {
			idle();
			Thread.sleep(10);
		}
		// One last idle runs any callbacks posted along with the title.
		idle();
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void collect(View v, List<String> texts) {
		// Depth-first in child order, taking only views that are actually shown, so hidden pages
		// and tabs add nothing.
		if (v instanceof TextView && v.isShown()) texts.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
	}

	/** The texts shown inside the view of that id. */
	private static List<String> shown(Activity a, int id) {
		return shown(a.findViewById(id));
	}

	private static List<String> shown(View v) {
		List<String> texts = new ArrayList<String>();
		collect(v, texts);
		return texts;
	}

	/** The texts shown on the pager's current page. */
	private static List<String> page(GameHelperDocumentActivity a) {
		List<String> texts = new ArrayList<String>();
		// 0x8011 is the pager's id. The adapter item at the current index supplies the page's
		// view, so only that page's texts are read.
		collect(a.getAdapter().getItem(((ViewPager) a.findViewById(0x8011)).getCurrentItem()).getView(), texts);
		return texts;
	}

	private static void tap(Activity a, String text) {
		// The found flag is dropped: a text that is not shown does nothing, and the next assertion
		// fails instead.
		tap(a.getWindow().getDecorView(), text);
		idle();
	}

	private static boolean tap(View v, String text) {
		// A matching view whose click goes unhandled (performClick false) does not stop the
		// search, so a later view with the same text may get the click.
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return v.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	private static void back(Activity a) {
		// Takes the first child of the content root as the base layout and its last child as the
		// back control. Adding any view after that control would make back() click the wrong one.
		ViewGroup base = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		base.getChildAt(base.getChildCount() - 1).performClick();
		idle();
	}

	private static String title(GameHelperDocumentActivity a) {
		return a.getTitleText().getText().toString();
	}

	@Test
	public void showsTheMainMenuOfTheListForGame107AndOthers() throws Exception {
		GameHelperDocumentActivity a = start();
		assertEquals("Game help", title(a));
		assertEquals(Arrays.asList("Questions", "Introduction", "Events", "News"), shown(a, 0x8010));
		// One start sends exactly one help-list request, as recorded by the server.
		assertEquals(1, server.received(XinydMid.mid("get_list_of_help_system")).size());

		// The Constant values are read when the activity starts, so the second start sees game 5
		// and its prefixed titles.
		Constant.gameID = 5;
		a = start();
		assertEquals(Arrays.asList("[?]Questions", "[!]Introduction", "Events", "News"), shown(a, 0x8010));
	}

	@Test
	public void aMenuOpensWithTabsAndPagerOverItsSiblings() throws Exception {
		GameHelperDocumentActivity a = start();
		ViewPager pager = (ViewPager) a.findViewById(0x8011);
		TabWidget tabs = (TabWidget) a.findViewById(android.R.id.tabs);
		tap(a, "Questions");
		tap(a, "Payment");
		// a second level: two siblings, so two tabs, and the pager over Payment's own list
		assertEquals("Payment", title(a));
		// Only Payment's level is offered as tabs: it and its one sibling.
		assertEquals(Arrays.asList("Payment", "Lost account"), shown(a, android.R.id.tabs));
		assertEquals(Arrays.asList("Refunds"), page(a));
		// Clicking a tab changes the title to that entry, and clicking the first one brings the
		// pager back to item 0.
		tabs.getChildTabViewAt(1).performClick();
		assertEquals("Lost account", title(a));
		tabs.getChildTabViewAt(0).performClick();
		assertEquals("Payment", title(a));
		assertEquals(0, pager.getCurrentItem());

		back(a);
		// Four entries but only three tabs shown. With item 0 current they are entries 0–2, and
		// once item 2 is current they are 1–3 (checked at the end).
		assertEquals(Arrays.asList("Questions", "Introduction", "Events"), shown(a, android.R.id.tabs));
		// Ten steps of -20 px (200 px in all) drag the content left, toward the next page, with 16
		// ms of looper time per step. endFakeDrag then settles on item 1.
		pager.beginFakeDrag();
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.fakeDragBy(-20);
		}
		pager.endFakeDrag();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Introduction", title(a));
		tabs.getChildTabViewAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("Events", title(a));
		assertEquals(Arrays.asList("Introduction", "Events", "News"), shown(a, android.R.id.tabs));
	}

	@Test
	public void swipingToTheLastOfTwoSiblingsStaysThereAndTheFirstTabGoesBack() throws Exception {
		GameHelperDocumentActivity a = start();
		ViewPager pager = (ViewPager) a.findViewById(0x8011);
		tap(a, "Questions");
		tap(a, "Payment");
		// Moving the pager directly, without a tab click, must still update the title.
		pager.setCurrentItem(1);
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals("Lost account", title(a));
		((TabWidget) a.findViewById(android.R.id.tabs)).getChildTabViewAt(0).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Payment", title(a));
	}

	@Test
	public void scrolledGame107RowsEachHoldOneTitle() throws Exception {
		// Thirty leaf rows, ids 100–129 titled "Row 0" to "Row 29", are enough that the list must
		// scroll; the server is restarted on this file.
		StringBuilder list = new StringBuilder("{\"help_system_list\": {\"id\": 1, \"title\": \"Game help\", \"children\": [");
		for (int i = 0; i < 30; i++) list.append(i == 0 ? "" : ",").append("{\"id\": ").append(100 + i).append(", \"title\": \"Row ").append(i).append("\", \"type\": \"T\", \"content\": \"c\"}");
		File many = tmp.newFile("many.json");
		Files.write(many.toPath(), list.append("]}}").toString().getBytes("UTF-8"));
		server.stop();
		server = serve(many);
		GameHelperDocumentActivity a = start();
		// The ListView is the first child of the 0x8010 content container.
		ListView rows = (ListView) ((ViewGroup) a.findViewById(0x8010)).getChildAt(0);
		// After scrolling 1500 px, each visible row must show only its own title. A recycled row
		// that kept an old title or gained an extra text would fail here.
		rows.scrollListBy(1500);
		idle();
		assertTrue(rows.getFirstVisiblePosition() > 0);
		for (int i = 0; i < rows.getChildCount(); i++) assertEquals(Arrays.asList("Row " + (rows.getFirstVisiblePosition() + i)), shown(rows.getChildAt(i)));
	}

	@Test
	public void aDocumentShowsItsTypeAsTitleAndItsContent() throws Exception {
		GameHelperDocumentActivity a = start();
		tap(a, "News");
		assertEquals("Notice", title(a));
		// A document shows its type ("Notice") as the title, and its title and content in the
		// content area.
		assertEquals(Arrays.asList("News", "Maintenance at noon."), shown(a, 0x8010));
	}

	@Test
	public void backGoesUpToTheMainMenuThenFinishesOk() throws Exception {
		GameHelperDocumentActivity a = start();
		tap(a, "Questions");
		tap(a, "Payment");
		// Opening the document "Refunds" from Payment's page keeps Payment's title, and back
		// returns to that page's list.
		tap(a, "Refunds");
		assertEquals("Payment", title(a));
		back(a);
		assertEquals(Arrays.asList("Refunds"), page(a));
		back(a);
		assertEquals("Questions", title(a));
		back(a);
		assertEquals("Game help", title(a));
		// Back at the top the content area again shows the four main entries.
		assertEquals(4, shown(a, 0x8010).size());
		back(a);
		assertTrue(a.isFinishing());
		// Leaving from the main menu finishes with RESULT_OK, unlike the failure cases.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void theTargetIdOrTitleOpensFirstAndBackFromItFinishes() throws Exception {
		// A target id opens its entry straight away, and back from it finishes instead of going up
		// the tree.
		Constant.helperTargetId = 21;
		GameHelperDocumentActivity a = start();
		assertEquals("Payment", title(a));
		assertEquals(Arrays.asList("Refunds"), page(a));
		back(a);
		assertTrue(a.isFinishing());
		// On finishing, the activity itself reset the target id and the target document.
		assertEquals(-1, Constant.helperTargetId);
		assertEquals(null, Constant.targetDocumentObject);

		// helperTargetId is already -1 here, so only the title match can open "News".
		Constant.helperTargetTiele = "News";
		a = start();
		assertEquals("Notice", title(a));
	}

	@Test
	public void aRefusedBrokenOrUnreachableListFinishesCanceled() throws Exception {
		// "{}" has no help list, so the server answers with an error. The broken file has a list
		// with no children.
		File refused = tmp.newFile("refused.json");
		Files.write(refused.toPath(), "{}".getBytes("UTF-8"));
		File broken = tmp.newFile("broken.json");
		Files.write(broken.toPath(), "{\"help_system_list\": {\"title\": \"No children\"}}".getBytes("UTF-8"));
		for (File data : new File[] {refused, broken, null}) {
			server.stop();
			server = serve(data == null ? refused : data);
			// For the third case the server is stopped right after its URL is set, so the request
			// cannot connect. All three cases must finish with RESULT_CANCELED.
			if (data == null) server.stop();
			GameHelperDocumentActivity a = start();
			assertTrue(a.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		}
	}
}
