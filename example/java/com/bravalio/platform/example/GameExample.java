/*
 * Runs the SDK from start to finish inside a Robolectric test, against a local PlatformServer and
 * a Facebook account and page set up in advance. The Constant statics are filled before any SDK
 * call, because the SDK's classes read them. Each later step starts work that finishes outside the
 * test's own flow: the help screen, a push notification, token registration, the like window and
 * the Facebook login. So waitFor pumps the main looper until that step's result shows, and
 * likeWindow and texts read what the step left in the window manager or view tree. The steps run
 * in order and share one server, which is stopped at the end.
 */
package com.bravalio.platform.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.extra.MyGcmListenerService;
import com.bravalio.platform.android.extra.MyInstanceIDListenerService;
import com.bravalio.platform.android.extra.RegistrationIntentService;
import com.bravalio.platform.android.extra.XinydExtra;
import com.bravalio.platform.android.fb.FacebookFunction;
import com.bravalio.platform.android.fb.MafiaLikesWindow;
import com.bravalio.platform.android.helper.GameHelperDocumentActivity;
import com.bravalio.platform.server.PlatformServer;
import com.facebook.FacebookHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The game's part, with Robolectric as the Android host: starts the platform stand-in, hands the
 * Facebook stand-in an account and a page, sets Constant as a game does, then uses the SDK and
 * prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void run() throws Exception {
		// The platform's address is not fixed here; Constant.platformURL takes it from
		// server.url() below.
		PlatformServer server = new PlatformServer(0, new File("example/platform.json"), new File("example/img"));
		FacebookHolder.signIn("1000123", "Ann", "ann@example.com", "female", "example-token");
		FacebookHolder.addPage("examplepage", 250);
		// XinydPictureUtils loads pictures through getExternalFilesDir, so external storage is
		// marked as mounted for that folder to be usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// setup() takes the activity through its create, start and resume steps, so it is running
		// before the SDK gets it.
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// Constant must be filled before XinydExtra.initExtra and any other SDK call; for example,
		// SDKLog returns early while Constant.activity is null, and XinydTracking builds its
		// logger from that activity.
		Constant.activity = game;
		Constant.packageName = game.getPackageName();
		Constant.resPackageName = game.getPackageName();
		Constant.gameID = 107;
		Constant.deviceID = "device-1";
		Constant.platformURL = server.url();
		Constant.fbAppID = "example-app";
		XinydExtra.initExtra();

		GameHelperDocumentActivity helper = Robolectric.buildActivity(GameHelperDocumentActivity.class).setup().get();
		// Either outcome ends the wait: a title appears, or the screen starts finishing.
		waitFor(() -> helper.getTitleText().length() > 0 || helper.isFinishing());
		System.out.println("help screen: " + helper.getTitleText().getText() + " " + texts(helper.findViewById(0x8010)));

		Intent push = new Intent().putExtra("from", "sender")
				.putExtra("default", "{\"title\":\"Daily reward\",\"text\":\"Your chest is ready\",\"notice_id\":\"n-1\"}");
		// The listener service is created and then sent one command, with flags 0 and start id 1,
		// carrying the push intent.
		Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// Both conditions are needed: the notification posted on this device, and the receipt the
		// server recorded for it.
		waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty() && !server.received(PlatformServer.RECORD_RECEIPT).isEmpty());
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		System.out.println("notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
				+ shown.extras.getCharSequence(Notification.EXTRA_TEXT) + "; receipt kept: " + server.received(PlatformServer.RECORD_RECEIPT));

		// Robolectric records the services an app starts but does not run them, so the loop below
		// takes each recorded intent in turn and runs RegistrationIntentService on it.
		Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
		Intent registration;
		while ((registration = shadowOf(game.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
		}
		// Waits for exactly two registered tokens, the two that the printed line below names.
		waitFor(() -> server.received(PlatformServer.REGISTER_TOKEN).size() == 2);
		System.out.println("tokens kept by the server (at start, then on refresh): " + server.received(PlatformServer.REGISTER_TOKEN));

		// The window is not kept in a variable; it shows up only through the game's window
		// manager, which likeWindow searches.
		new MafiaLikesWindow(game, "https://www.facebook.com/examplepage", "examplepage");
		waitFor(() -> likeWindow(game) != null);
		System.out.println("like window added: " + (likeWindow(game) != null) + " " + texts(likeWindow(game)));

		// Holds the login result for the wait below to poll, since the listener may be called
		// outside this test's flow.
		AtomicReference<XinydResponse> login = new AtomicReference<XinydResponse>();
		FacebookFunction.getInstance(game).login(login::set, FacebookFunction.FacebookLoginMode.LOGIN_MODE_NORMAL);
		waitFor(() -> login.get() != null);
		// Reads the global Constant.CURRENT_USER, which is checked here after the login callback
		// has run.
		System.out.println("login: success " + login.get().isSuccess() + ", uid " + Constant.CURRENT_USER.getUserId());
		server.stop();
	}

	/**
	 * Polls every 20 ms for up to 15 seconds. Each round first runs the tasks waiting on the main
	 * looper, so that work posted to the UI thread can finish. On timeout it returns without an
	 * error, and the caller goes on with whatever state exists.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The window the SDK added to the game's window manager: the one that is no activity's or dialog's. */
	private static View likeWindow(Activity game) {
		// The Robolectric shadow of the window manager lists every root view added to it.
		ShadowWindowManagerImpl windows = Shadow.extract(game.getWindowManager());
		for (View view : windows.getViews()) {
			// The root views of activities and dialogs have classes whose names end in DecorView.
			// The first view that does not is returned; when every view is such a root, the method
			// returns null.
			if (!view.getClass().getName().endsWith("DecorView")) {
				return view;
			}
		}
		return null;
	}

	/**
	 * Collects text depth first, each view before its children. For example, a LinearLayout
	 * holding TextView "A" and a FrameLayout holding TextView "B" gives [A, B]. A null view gives
	 * an empty list, because instanceof is false for null.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
