/*
 * Robolectric tests of FacebookFunction's login, bind, bound-check, share, invite, like-count,
 * check-info, token and friend calls, run against a PlatformServer loaded from fb-platform.json
 * and the FacebookHolder sign-in state. Results come back through listeners asynchronously. await
 * therefore polls an AtomicReference while idling the main looper, and clears it so the same
 * reference can serve the next call. Most response codes are checked as the method's XinydMid
 * number shifted left 16 bits, with an error code OR'd into the low bits. setUp clears
 * FacebookHolder and the AppEventsLogger log, and tearDown resets Constant, because all of these
 * are static.
 */
package com.bravalio.platform.android.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydMid;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.fb.FacebookFunction.FacebookLoginMode;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.UserDBManager;
import com.bravalio.platform.server.PlatformServer;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookHolder;
import com.facebook.Session;
import com.sromku.simple.fb.listeners.OnProfileListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** FacebookFunction's jobs as a game calls them, against the Facebook and platform stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FacebookFunctionTest {
	private PlatformServer server;
	private Activity activity;
	private FacebookFunction fb;

	@Before
	public void setUp() throws Exception {
		// The data file is read from the test classpath, and its folder becomes the server's root.
		File data = new File(getClass().getResource("/fb-platform.json").toURI());
		server = new PlatformServer(0, data, data.getParentFile());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Constant.activity = activity;
		Constant.resPackageName = "com.bravalio.platform.android";
		Constant.platformURL = server.url();
		Constant.fbAppID = "app-1";
		// A fresh XinydUser starts each test with no uid, which the bind and bound-check tests
		// rely on for their guest cases.
		Constant.CURRENT_USER = new XinydUser();
		FacebookHolder.reset();
		// Signs in Ann with Facebook id 900 and token tok-1, values the later assertions expect in
		// forms, the database and the extras.
		FacebookHolder.signIn("900", "Ann", "ann@example.com", "female", "tok-1");
		AppEventsLogger.LOGGED.clear();
		fb = FacebookFunction.getInstance(activity);
	}

	@After
	public void tearDown() {
		server.stop();
		FacebookHolder.reset();
		Constant.activity = null;
		Constant.resPackageName = "";
		Constant.platformURL = "";
		Constant.fbAppID = "";
		Constant.CURRENT_USER = new XinydUser();
		Constant.fbAppEventsLogger = null;
		Constant.fbAccessToken = null;
		Constant.isIntoFbLogin = false;
		Constant.isIntoFbListener = false;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Every 10 ms, up to 10 seconds, this idles the main looper so callbacks queued there can
		// run before the condition is checked again.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Taking the value with getAndSet(null) makes a second await on the same reference wait for a
	 * new result instead of returning the old one.
	 */
	private static <T> T await(AtomicReference<T> result) throws InterruptedException {
		waitFor(() -> result.get() != null);
		return result.getAndSet(null);
	}

	private XinydResponse login() throws InterruptedException {
		AtomicReference<XinydResponse> result = new AtomicReference<>();
		fb.login(result::set, FacebookLoginMode.LOGIN_MODE_NORMAL);
		return await(result);
	}

	/**
	 * Returns the newest form the server got for that method's number; it throws if none has
	 * arrived.
	 */
	private Map<String, String> lastForm(String method) {
		List<Map<String, String>> forms = server.received(XinydMid.mid(method));
		return forms.get(forms.size() - 1);
	}

	/**
	 * Reads only the first row and joins its columns with ':', e.g. "10001:1:900"; an empty result
	 * gives "".
	 */
	private String dbRow(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath(UserDBManager.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		StringBuilder row = new StringBuilder();
		for (int i = 0; c.moveToFirst() && i < c.getColumnCount(); i++) {
			row.append(i > 0 ? ":" : "").append(c.getString(i));
		}
		c.close();
		db.close();
		return row.toString();
	}

	@Test
	public void loginMakesTheServersUidTheCurrentUserStoresAndTracksIt() throws Exception {
		XinydResponse first = login();
		// The first login's code is the login mid shifted with zero low bits, and the uid 10001
		// comes from the server, not from Facebook's id 900.
		assertEquals(XinydMid.mid("tp_user_login") << 16, first.getCode());
		assertEquals("10001", Constant.CURRENT_USER.getUserId());
		assertEquals("900", Constant.CURRENT_USER.getFacebookUserId());
		assertEquals("tok-1", lastForm("tp_user_login").get("access_token"));
		// The login stores a user row with user_type 1 and a tp_account row linked to it by uid.
		assertEquals("10001:1:900", dbRow("SELECT u.uid, u.user_type, t.tp_user_id FROM user u JOIN tp_account t ON t.uid = u.uid"));
		assertTrue(login().isSuccess());
		assertEquals("10001", Constant.CURRENT_USER.getUserId());
		// Across the two logins, the first logs a register event carrying the uid and the second
		// logs a login event.
		assertTrue(AppEventsLogger.LOGGED.get(0).startsWith("register:") && AppEventsLogger.LOGGED.get(0).contains("uid=10001"));
		assertTrue(AppEventsLogger.LOGGED.get(1).startsWith("login:"));

		// Bo signs in with an empty token, so the login is refused with low code 0x111b and
		// "missing parameter".
		FacebookHolder.signIn("901", "Bo", null, null, "");
		XinydResponse refused = login();
		assertEquals(XinydMid.mid("tp_user_login") << 16 | 0x111b, refused.getCode());
		assertEquals("missing parameter", refused.getMsg());
	}

	@Test
	public void bindTiesTheAccountToTheSignedInUserAndRefusesAGuest() throws Exception {
		AtomicReference<XinydResponse> result = new AtomicReference<>();
		fb.setBindListener(result::set);
		// In bind mode the login listener is null, and the result comes through the bind listener
		// instead. With no uid, the code is the get_user_tp_info mid with 0x2130.
		fb.login(null, FacebookLoginMode.LOGIN_MODE_BIND);
		assertEquals(XinydMid.mid("get_user_tp_info") << 16 | 0x2130, await(result).getCode());

		Constant.CURRENT_USER.setUserId("20001");
		fb.login(null, FacebookLoginMode.LOGIN_MODE_BIND);
		XinydResponse bound = await(result);
		assertEquals(XinydMid.mid("tp_user_bind") << 16, bound.getCode());
		// After a bind, the extras hold the Facebook id, tp_code fb and the nickname as JSON.
		assertEquals("{\"tp_user_id\":\"900\",\"tp_code\":\"fb\",\"tp_nickname\":\"Ann\"}", bound.getExtras());
		Map<String, String> form = lastForm("tp_user_bind");
		assertEquals("20001 900 tok-1", form.get("uid") + " " + form.get("tp_user_id") + " " + form.get("access_token"));
		assertEquals("20001:900", dbRow("SELECT uid, tp_user_id FROM tp_account"));
	}

	/** Facebook answers the profile request of a login in that mode with no profile. */
	private void noProfileIn(int mode) throws Exception {
		// Sets the private login_mode and then calls the stored profile listener with null, as if
		// Facebook had answered with no profile. These field names must match FacebookFunction's.
		Field field = FacebookFunction.class.getDeclaredField("login_mode");
		field.setAccessible(true);
		field.setInt(fb, mode);
		field = FacebookFunction.class.getDeclaredField("onProfileListener");
		field.setAccessible(true);
		((OnProfileListener) field.get(fb)).onComplete(null);
	}

	@Test
	public void bindWithoutAProfileFailsAndCheckInfoAfterABindClosesTheDialog() throws Exception {
		login();
		AtomicReference<XinydResponse> result = new AtomicReference<>();
		fb.setBindListener(result::set);
		// A bind that gets no profile fails with the same 0x2130 code as a guest's bind.
		noProfileIn(FacebookLoginMode.LOGIN_MODE_BIND);
		assertEquals(XinydMid.mid("get_user_tp_info") << 16 | 0x2130, await(result).getCode());

		fb.login(null, FacebookLoginMode.LOGIN_MODE_BIND);
		await(result);
		AtomicReference<Integer> code = new AtomicReference<>();
		fb.fbCheckInfo("s1", FacebookLoginMode.LOGIN_MODE_CHECK_INFO, (response, msg, c, e) -> code.set(c));
		assertEquals(0, (int) await(code));
		// After a bind, check-info for server s1 answers 0. Once the looper is idled, the latest
		// dialog must end up no longer showing.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		waitFor(() -> dialog != null && !dialog.isShowing());
	}

	private XinydResponse isBound() throws InterruptedException {
		AtomicReference<XinydResponse> result = new AtomicReference<>();
		fb.isUidBindToFb(Constant.CURRENT_USER.getUserId(), result::set);
		return await(result);
	}

	@Test
	public void isUidBindToFbAnswersBoundUnboundGuestAndNoAppId() throws Exception {
		// Each case ORs a different low code onto the same mid: 0x114e with no app id, 0x2140 with
		// no uid, and 0x14b for uid 20001, which has no binding.
		int mid = XinydMid.mid("get_user_tp_info") << 16;
		Constant.fbAppID = "";
		assertEquals(mid | 0x114e, isBound().getCode());
		Constant.fbAppID = "app-1";
		assertEquals(mid | 0x2140, isBound().getCode());
		Constant.CURRENT_USER.setUserId("20001");
		assertEquals(mid | 0x14b, isBound().getCode());

		login();
		// Deleting the local database and resetting the user makes the check rely on the server.
		// The server answers id 900 in the extras, and the tp_account row is written back.
		activity.deleteDatabase(UserDBManager.DB_NAME);
		Constant.CURRENT_USER = new XinydUser();
		Constant.CURRENT_USER.setUserId("10001");
		XinydResponse bound = isBound();
		assertEquals(mid, bound.getCode());
		assertEquals("900", bound.getExtras());
		assertEquals("10001:900", dbRow("SELECT uid, tp_user_id FROM tp_account"));
	}

	@Test
	public void sharePublishesWithAnOpenSessionAndSignsInFirstWithout() throws Exception {
		login();
		AtomicReference<XinydResponse> result = new AtomicReference<>();
		// With the session open from login, the share answers 0 and posts the given name and link.
		// The share record reaches the server asynchronously, with the uid, player id, type and
		// success 1.
		fb.share("Come play", "https://example.com/game", "My score", "https://example.com/p.png", "p1", "score", false, false, result::set);
		assertEquals(0, await(result).getCode());
		assertEquals("My score https://example.com/game", FacebookHolder.posts().get(0).getName() + " " + FacebookHolder.posts().get(0).getLink());
		waitFor(() -> server.received(XinydMid.mid("record_share_data")).size() == 1);
		Map<String, String> record = lastForm("record_share_data");
		assertEquals("10001 p1 score 1", record.get("uid") + " " + record.get("player_id") + " " + record.get("type") + " " + record.get("success"));

		// After Ann signs in again with tok-2, the second share leaves the active session on tok-2
		// and adds a second post.
		FacebookHolder.signIn("900", "Ann", "ann@example.com", "female", "tok-2");
		fb.share("d", "l", "m", "i", "p1", "score", false, true, result::set);
		assertTrue(await(result).isSuccess());
		assertEquals("tok-2", Session.getActiveSession().getAccessToken());
		assertEquals(2, FacebookHolder.posts().size());

		// With nobody signed in, the share fails with the bare code 0x17d.
		FacebookHolder.reset();
		fb.share("d", "l", "m", "i", "p1", "score", false, true, result::set);
		assertEquals(0x17d, await(result).getCode());
	}

	@Test
	public void inviteFriendsHandsOnTheInvitedIdsAndTracksTheInvite() throws Exception {
		login();
		AtomicReference<XinydResponse> result = new AtomicReference<>();
		// The invited ids come back comma-joined in the extras. The invite event is the second
		// logged event, after login's register event.
		fb.inviteFriends(new String[] {"11", "22"}, (response, ids) -> result.set(response), "Join me");
		XinydResponse invited = await(result);
		assertEquals(0, invited.getCode());
		assertEquals("11,22", invited.getExtras());
		assertTrue(AppEventsLogger.LOGGED.get(1).startsWith("invite:2.0") && AppEventsLogger.LOGGED.get(1).contains("uid=10001"));
	}

	@Test
	public void getFacebookLikedAmountSignsInAndGivesThePagesFanCount() throws Exception {
		// Page mafia has 120 fans, which come back as the string "120". An unknown page gives code
		// 0x1190 and "-1".
		FacebookHolder.addPage("mafia", 120);
		AtomicReference<XinydResponse> result = new AtomicReference<>();
		fb.getFacebookLikedAmount("mafia", result::set);
		XinydResponse likes = await(result);
		assertEquals(0, likes.getCode());
		assertEquals("120", likes.getExtras());

		fb.getFacebookLikedAmount("no-such-page", result::set);
		XinydResponse unknown = await(result);
		assertEquals(0x1190, unknown.getCode());
		assertEquals("-1", unknown.getExtras());
	}

	@Test
	public void fbCheckInfoGivesTheAccountsPlayerOnThatServer() throws Exception {
		AtomicReference<Object[]> result = new AtomicReference<>();
		FacebookInterface.OnCheckInfoListener listener = (response, msg, code, e) -> result.set(new Object[] {response, code});
		fb.fbCheckInfo("", FacebookLoginMode.LOGIN_MODE_CHECK_INFO, listener);
		// An empty server id answers -1 before fbCheckInfo returns, which is why the result is
		// read here without await.
		assertEquals(-1, result.getAndSet(null)[1]);

		fb.fbCheckInfo("s1", FacebookLoginMode.LOGIN_MODE_CHECK_INFO, listener);
		Object[] info = await(result);
		assertEquals(0, info[1]);
		// For s1 the extras are a JSON array of players; the data holds a single one, named Hero.
		JSONArray players = new JSONArray(((XinydResponse) info[0]).getExtras());
		assertEquals(1, players.length());
		assertEquals("Hero", players.getJSONObject(0).getString("name"));
	}

	@Test
	public void fbLoginToUpdateTokenKeepsTheTokenOrLogsOutWhenRefused() throws Exception {
		login();
		AtomicReference<String> result = new AtomicReference<>();
		FacebookInterface.OnUpdateTokenListener listener = new FacebookInterface.OnUpdateTokenListener() {
			public void onSuccess() {
				result.set("success");
			}

			public void onError(int errorCode, String errorMessage) {
				result.set(errorCode + " " + errorMessage);
			}

			public void onCancel() {
				result.set("cancel");
			}
		};
		FacebookHolder.signIn("900", "Ann", "ann@example.com", "female", "tok-2");
		// Updating the token posts tok-2 to update_third_token and also stores it in
		// Constant.fbAccessToken.
		fb.fbLoginToUpdateToken(FacebookLoginMode.LOGIN_MODE_UPDATE_TOKEN, listener);
		assertEquals("success", await(result));
		assertEquals("tok-2", lastForm("update_third_token").get("access_token"));
		assertEquals("tok-2", Constant.fbAccessToken.getToken());

		// Bo's account is refused with code 6 and "unknown account", and the refusal also closes
		// the session.
		FacebookHolder.signIn("901", "Bo", null, null, "tok-9");
		fb.fbLoginToUpdateToken(FacebookLoginMode.LOGIN_MODE_UPDATE_TOKEN, listener);
		assertEquals("6 unknown account", await(result));
		assertFalse(Session.getActiveSession().isOpened());
	}

	@Test
	public void friendsPermissionsLogoutAndTheCachedAppId() throws Exception {
		login();
		FacebookHolder.addInvitableFriend("31", "Cy", "https://example.com/cy.png");
		AtomicReference<List<FacebookUser>> friends = new AtomicReference<>();
		fb.setUnbindFriendListener((response, list) -> friends.set(list));
		// The unbound friends are the invitable friends, handed to the unbind-friend listener with
		// id, name and picture.
		fb.getUnbindFriends();
		FacebookUser cy = await(friends).get(0);
		assertEquals("31 Cy https://example.com/cy.png", cy.getId() + " " + cy.getName() + " " + cy.getImg());

		synchronized (Session.class) { // the update waits for this lock, so it must run off this (the main) thread
			fb.askPermission(Arrays.asList("user_birthday"));
			// While this thread holds the lock, no update has reached the server yet, so
			// askPermission returns before the token update is sent.
			assertTrue(server.received(XinydMid.mid("update_third_token")).isEmpty());
		}
		// Once the lock is released, exactly one update arrives. It carries the session's new
		// token, which differs from tok-1.
		waitFor(() -> server.received(XinydMid.mid("update_third_token")).size() == 1);
		String token = Session.getActiveSession().getAccessToken();
		assertNotEquals("tok-1", token);
		assertEquals(token, lastForm("update_third_token").get("access_token"));

		fb.logout(null);
		assertFalse(Session.getActiveSession().isOpened());

		// With fbAppID cleared, a new getInstance fills it from the id cached for the activity.
		FacebookFunction.cacheFbAppId(activity, "app-9");
		Constant.fbAppID = "";
		FacebookFunction.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
		assertEquals("app-9", Constant.fbAppID);
	}
}
