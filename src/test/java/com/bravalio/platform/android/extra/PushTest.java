/*
 * Robolectric tests that drive MyGcmListenerService, MyInstanceIDListenerService,
 * RegistrationIntentService and XinydExtra against a local PlatformServer. They then check the
 * shown notifications, the receipt and token forms the server recorded, and the rows of the
 * feedback table in xinyd_feedback.db. setUp starts the server from a temporary data file and
 * points Constant at it. tearDown stops the server and resets every Constant and XinydExtra static
 * the tests set, because those statics outlive a single test. Receipts arrive asynchronously, so
 * each check on the server or on the feedback table first polls through waitFor.
 */
package com.bravalio.platform.android.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.server.PlatformServer;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Each test gets a fresh folder, which holds the server's data file and serves as its root,
	 * and it is deleted afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private PlatformServer server;

	@Before
	public void setUp() throws Exception {
		// The server starts with empty data. startServer also sets Constant.platformURL, so
		// receipts go to this server.
		server = startServer("{}");
		Constant.resPackageName = "com.bravalio.platform.android";
		// Game id 7 and device id dev-1 are the values the receipt forms must carry ("receive 7
		// dev-1").
		Constant.gameID = 7;
		Constant.deviceID = "dev-1";
	}

	@After
	public void tearDown() {
		server.stop();
		Constant.resPackageName = "";
		Constant.packageName = "";
		Constant.platformURL = "";
		Constant.gameID = 0;
		Constant.deviceID = "";
		Constant.activity = null;
		XinydExtra.senderID = "";
		XinydExtra.shouldPushNotification = true;
	}

	/**
	 * Writes the data as UTF-8 into a new temporary file and starts a server on port 0, which lets
	 * the system pick a free port. Its url() then becomes the platform URL, so a test that
	 * replaces the server must stop the old one first.
	 */
	private PlatformServer startServer(String data) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), data.getBytes("UTF-8"));
		PlatformServer started = new PlatformServer(0, file, tmp.getRoot());
		Constant.platformURL = started.url();
		return started;
	}

	/**
	 * Builds a GCM receive intent from sender-1. The extras are read as key, value pairs, so they
	 * must come in an even count; message("default", json) adds the single extra "default".
	 */
	private static Intent message(String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender-1");
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	/** Shown notifications, title to text. */
	private Map<String, String> shown() {
		Map<String, String> shown = new HashMap<>();
		// The map is keyed by title, so two notifications with the same title would collapse into
		// one entry.
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// Every shown notification must use the ic_stat_name drawable of the app's package as
			// its small icon.
			assertEquals(app.getResources().getIdentifier("ic_stat_name", "drawable", app.getPackageName()), n.getSmallIcon().getResId());
			shown.put(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		}
		return shown;
	}

	/** The feedback table's rows, as "code post". */
	private List<String> feedback() {
		List<String> rows = new ArrayList<>();
		File file = app.getDatabasePath("xinyd_feedback.db");
		// Returns an empty list until the database file exists, so a poll that runs before the
		// first feedback write sees size 0 instead of failing.
		if (!file.exists()) {
			return rows;
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Rows are ordered by _id, so index 0 is the oldest. The catch covers the gap in which the
		// file exists but the table does not yet.
		try (Cursor c = db.rawQuery("SELECT code, post FROM feedback ORDER BY _id", null)) {
			while (c.moveToNext()) {
				rows.add(c.getString(0) + " " + c.getString(1));
			}
		} catch (SQLiteException e) {
			// the table is not made yet
		} finally {
			db.close();
		}
		return rows;
	}

	/**
	 * Checks the condition every 20 ms for up to 10 seconds and fails with "timed out" once the
	 * deadline has passed. The condition is checked before the deadline, so one met in time
	 * passes.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	@Test
	public void pushedMessageIsShownAndItsReceiptReachesTheServer() throws Exception {
		// Two commands reach the same service. The second message carries both an html and a
		// default payload, yet the expected map has "Sale" with its tags stripped and no "Plain",
		// so only the html payload is shown.
		Robolectric.buildService(MyGcmListenerService.class, message("default", "{\"title\":\"Hello\",\"text\":\"Plain text\",\"notice_id\":\"n1\"}"))
				.create().startCommand(0, 1)
				.withIntent(message("html", "{\"title\":\"<b>Sale</b>\",\"text\":\"<i>Half</i> price\",\"notice_id\":\"n2\"}",
						"default", "{\"title\":\"Plain\"}")).startCommand(0, 2);

		// Waiting for both receipts also gives the notifications time to be posted before shown()
		// reads them.
		waitFor(() -> server.received(PlatformServer.RECORD_RECEIPT).size() == 2);
		Map<String, String> expected = new HashMap<>();
		expected.put("Hello", "Plain text");
		expected.put("Sale", "Half price");
		assertEquals(expected, shown());
		// tapping each notification opens it with its own notice id
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			// Each notification's content intent carries its own notice id: the one titled Hello
			// opens with n1, the other with n2.
			assertEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().equals("Hello") ? "n1" : "n2",
					shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notice_id"));
		}
		// Both receipt forms carry type receive together with the game id and device id set in
		// setUp.
		for (int i = 0; i < 2; i++) {
			Map<String, String> form = server.received(PlatformServer.RECORD_RECEIPT).get(i);
			assertEquals("receive 7 dev-1", form.get("type") + " " + form.get("game_id") + " " + form.get("device_id"));
		}
		// Receipts are recorded in the order the messages were sent, n1 first.
		assertEquals("n1", server.received(PlatformServer.RECORD_RECEIPT).get(0).get("notice_id"));
		assertEquals("n2", server.received(PlatformServer.RECORD_RECEIPT).get(1).get("notice_id"));
	}

	@Test
	public void receiptWithoutDeviceIdOrPlatformUrlIsKeptAsFeedback() throws Exception {
		// With an empty device id, the receipt is stored as a feedback row instead of being
		// posted. An empty platform URL does the same for the second message.
		Constant.deviceID = "";
		Robolectric.buildService(MyGcmListenerService.class, message("default", "{\"text\":\"a\",\"notice_id\":\"n3\"}"))
				.create().startCommand(0, 1);
		waitFor(() -> feedback().size() == 1);
		Constant.deviceID = "dev-1";
		Constant.platformURL = "";
		Robolectric.buildService(MyGcmListenerService.class, message("default", "{\"text\":\"b\",\"notice_id\":\"n4\"}"))
				.create().startCommand(0, 1);
		waitFor(() -> feedback().size() == 2);

		// Each kept row starts with code -1, followed by the post body, which begins mid=65325 and
		// carries that message's notice id. The server gets no receipt at all.
		assertTrue(feedback().get(0), feedback().get(0).matches("-1 mid=65325&.*notice_id=n3.*"));
		assertTrue(feedback().get(1), feedback().get(1).matches("-1 mid=65325&.*notice_id=n4.*"));
		assertEquals(0, server.received(PlatformServer.RECORD_RECEIPT).size());
	}

	@Test
	public void refreshedTokenIsRegisteredWithTheServer() throws Exception {
		// The token is requested for this sender id, and the expected reg_id is fetched for the
		// same id.
		XinydExtra.senderID = "sender-1";
		Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
		// The instance-id service answers by starting RegistrationIntentService, and that started
		// intent is fed into a built copy of the service.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());

		RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1).get();
		// The service stops itself once it is done, so after that the server must hold exactly one
		// token form.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(1, server.received(PlatformServer.REGISTER_TOKEN).size());
		Map<String, String> form = server.received(PlatformServer.REGISTER_TOKEN).get(0);
		assertEquals(InstanceID.getInstance(app).getToken("sender-1", "GCM", null), form.get("reg_id"));
		assertEquals("android", form.get("os_type"));
	}

	@Test
	public void initExtraStartsRegistrationAndSendsActiveBroadcast() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Constant.activity = activity;
		Constant.packageName = "com.example.game";
		// initExtra works through Constant.activity: it starts the registration service and sends
		// the active broadcast, whose category is Constant.packageName.
		XinydExtra.initExtra();

		assertEquals(RegistrationIntentService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		Intent broadcast = shadowOf(activity).getBroadcastIntents().get(0);
		assertEquals("com.bravalio.platform.android.broadcast.active", broadcast.getAction());
		assertTrue(broadcast.hasCategory("com.example.game"));
	}

	@Test
	public void nothingIsShownWhenPushIsTurnedOff() {
		// With pushing turned off, pushNotification shows nothing. tearDown sets the flag back to
		// true.
		XinydExtra.shouldPushNotification = false;
		Bundle data = new Bundle();
		data.putString("default", "{\"title\":\"Hello\",\"text\":\"a\"}");
		XinydExtra.pushNotification(app, data);
		assertEquals(0, shown().size());
	}

	@Test
	public void receiptGoesToFeedbackAfterThreeFailedTries() throws Exception {
		server.stop();
		// The server is restarted with 65325 listed under down. The test then expects three
		// receipt posts, followed by one feedback row whose code is 503.
		server = startServer("{\"down\":[65325]}");
		Bundle data = new Bundle();
		data.putString("default", "{\"text\":\"a\",\"notice_id\":\"n5\"}");
		XinydExtra.pushNotification(app, data);

		waitFor(() -> feedback().size() == 1);
		assertEquals(3, server.received(PlatformServer.RECORD_RECEIPT).size());
		assertTrue(feedback().get(0), feedback().get(0).matches("503 mid=65325&.*notice_id=n5.*"));
	}
}
