package com.branonor.sadfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import idp.DeviceRecognitionServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FPActivityTest {

	static final String RETURN_URL = "https://idp.example/return";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Stays null in tests that post to a closed port or post nothing.
	 */
	DeviceRecognitionServer server;

	@After
	public void stopServer() {
		// The null check is needed because only some tests start a server; stopping it releases
		// its port between tests.
		if (server != null) server.stop();
	}

	static Intent link(String query) {
		// The query is appended unencoded, so URL values such as RETURN_URL pass through with
		// their colons and slashes as written.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("sadfp://dfp?" + query));
	}

	// The device's part: an app that answers the given intent.
	void install(Intent intent, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		// After this, the shadow package manager answers queries for an equal intent with this
		// ResolveInfo, so the activity sees an installed app of that package.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	// Runs the 3-second delay, then waits (10 s at most) for the post's thread.
	static void await(BooleanSupplier done) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// 200 rounds of 50 ms give the 10 s limit. Each round idles the main looper so that
		// callbacks posted back from the worker thread can run. On timeout the method returns
		// quietly, and the caller's next assertion fails instead.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	Intent awaitStarted() throws InterruptedException {
		// Peeking does not consume the intent, so getNextStartedActivity below still returns it.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	FPActivity launchFailedPost() throws Exception {
		int closedPort;
		// Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
		// so the post is refused. failedPostShowsErrorAndRecordsIt expects "Connection refused".
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		return launchFailedPost("http://127.0.0.1:" + closedPort + "/");
	}

	FPActivity launchFailedPost(String postUrl) throws Exception {
		FPActivity activity = Robolectric.buildActivity(FPActivity.class,
				link("RETURNURL=" + RETURN_URL + "&POSTURL=" + postUrl + "&SESSIONID=s1")).setup().get();
		// The error layout becoming visible marks that the post attempt has ended in failure.
		await(() -> activity.findViewById(R.id.layoutError).getVisibility() == View.VISIBLE);
		return activity;
	}

	static String state(FPActivity activity) {
		// Reads the text on screen rather than the stored state.
		return ((TextView) activity.findViewById(R.id.txtLastState)).getText().toString();
	}

	@Test
	public void launcherStartShowsNeverAccessed() {
		FPActivity activity = Robolectric.setupActivity(FPActivity.class);
		assertEquals("Never Accessed", state(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.webView1).getVisibility());
	}

	@Test
	public void linkPostsIdentityAndReturnsToBrowser() throws Exception {
		server = new DeviceRecognitionServer();
		// Sets the ANDROID_ID that the test expects back as deviceId in the posted body.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		install(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), "com.example.browser");
		// Two apps answer: a generic http browser and Firefox's launcher. With SchemeId=Firefox,
		// the return intent is expected to name Firefox's package rather than the generic browser.
		install(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.mozilla.firefox"), "org.mozilla.firefox");

		FPActivity activity = Robolectric.buildActivity(FPActivity.class,
				link("returnUrl=" + RETURN_URL + "&SchemeId=Firefox&PostUrl=" + server.postUrl() + "&sessionid=s42")).setup().get();
		// The web view is already visible right after setup, before the 3-second delay has run.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.webView1).getVisibility());
		Intent started = awaitStarted();

		JSONObject body = server.body("s42");
		assertEquals("a1b2c3", body.getString("deviceId"));
		assertEquals("Success", activity.retrieveLastState());
		assertTrue(activity.getFileStreamPath("timeStamp").exists());
		assertTrue(activity.isFinishing());
		assertEquals("org.mozilla.firefox", started.getComponent().getPackageName());
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse(RETURN_URL), started.getData());
	}

	@Test
	public void failedPostShowsErrorAndRecordsIt() throws Exception {
		FPActivity activity = launchFailedPost();
		assertEquals(View.GONE, activity.findViewById(R.id.webView1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSpace).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutError).getVisibility());
		assertTrue(activity.retrieveLastState(), activity.retrieveLastState().contains("Connection refused"));
	}

	@Test
	public void linkToUnlistedHostPostsNothing() throws Exception {
		server = new DeviceRecognitionServer();
		launchFailedPost(server.postUrl().replace("127.0.0.1", "localhost"));
		assertNull(server.body("s1"));
	}

	@Test
	public void linkWithoutReturnUrlFinishes() {
		// A link without RETURNURL makes the activity finish during setup.
		FPActivity activity = Robolectric.buildActivity(FPActivity.class, link("POSTURL=http://127.0.0.1:1/")).setup().get();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void secondLinkIsPostedThroughOnNewIntent() throws Exception {
		server = new DeviceRecognitionServer();
		ActivityController<FPActivity> controller = Robolectric.buildActivity(FPActivity.class).setup();
		// Starting without a link and then delivering one exercises onNewIntent rather than
		// onCreate.
		controller.newIntent(link("RETURNURL=" + RETURN_URL + "&POSTURL=" + server.postUrl() + "&SESSIONID=s7"));
		// Waits on the server's side, since this path may show nothing on screen.
		await(() -> server.body("s7") != null);
		assertEquals("s7", server.body("s7").optString("sessionId"));
	}

	@Test
	public void screenShowsEachRecordedState() {
		ActivityController<FPActivity> controller = Robolectric.buildActivity(FPActivity.class).setup();
		FPActivity activity = controller.get();
		TextView text = activity.findViewById(R.id.txtLastState);
		View feedback = activity.findViewById(R.id.layoutFeedback);
		assertEquals("Never Accessed", state(activity));

		activity.recordLastState("Success");
		// The screen is expected to refresh only on resume, hence the pause and resume after each
		// record.
		controller.pause().resume();
		assertEquals("Success", state(activity));
		assertEquals(activity.getColor(R.color.green_gradient_start), text.getCurrentTextColor());
		assertEquals(View.GONE, feedback.getVisibility());

		// Exception text is shown as "Unsuccessful" in light gray, with the feedback row made
		// visible.
		activity.recordLastState("java.io.IOException: down");
		controller.pause().resume();
		assertEquals("Unsuccessful", state(activity));
		assertEquals(activity.getColor(R.color.lightgray), text.getCurrentTextColor());
		assertEquals(View.VISIBLE, feedback.getVisibility());
	}

	@Test
	public void clearSharepreferenceForgetsTheState() {
		ActivityController<FPActivity> controller = Robolectric.buildActivity(FPActivity.class).setup();
		controller.get().recordLastState("Success");
		controller.get().clearSharepreference();
		controller.pause().resume();
		assertEquals("Never Accessed", state(controller.get()));
	}

	@Test
	public void continueReturnsToTheDefaultBrowser() throws Exception {
		install(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), "com.example.browser");
		FPActivity activity = launchFailedPost();
		((ViewGroup) activity.findViewById(R.id.layoutError)).getChildAt(0).performClick();
		// The first child of the error layout acts as Continue and reopens RETURN_URL through the
		// browser installed at the start of this test.
		assertEquals(Uri.parse(RETURN_URL), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void faqShowsTheRecordedError() throws Exception {
		FPActivity activity = launchFailedPost();
		((ViewGroup) activity.findViewById(R.id.layoutError)).getChildAt(1).performClick();
		// Clicking the second child opens a dialog whose message is expected to end with the
		// recorded error.
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.endsWith(activity.retrieveLastState()));
	}

	@Test
	public void feedbackMailsTheError() {
		// Without an app answering mailto, the feedback click would have no mail intent to
		// resolve.
		install(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), "com.example.mail");
		ActivityController<FPActivity> controller = Robolectric.buildActivity(FPActivity.class).setup();
		controller.get().recordLastState("java.io.IOException: down");
		controller.pause().resume();
		((ViewGroup) controller.get().findViewById(R.id.layoutFeedback)).getChildAt(0).performClick();
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("mailto:"), mail.getData());
		// The subject starts with "Error Report" and the body ends with the recorded state.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Error Report"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("java.io.IOException: down"));
	}
}
