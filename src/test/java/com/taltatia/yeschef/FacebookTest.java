/*
 * Drives the Facebook binding under Robolectric. Each test starts the game, resets the SDK's
 * session state, can cache a token, and initializes the binding with application id 123. The
 * helpers play the other side: they take the next started login activity and answer it with a
 * cancel, a granted token or an error; they read the URL a web dialog loaded and redirect it; or
 * they install a Facebook app so that share dialogs are started through it. Results are checked in
 * the lines logged under the engine's tag, usually the newest one, and in the binding's getters.
 */
package com.taltatia.yeschef;

import static com.taltatia.yeschef.Game.engine;
import static com.taltatia.yeschef.Game.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.LoginAnswer;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private MandreelChankaActivity activity;

	/** Starts the game, which binds FacebookAndroid, and lets the game initialize Facebook. */
	private void start(boolean tokenCached) {
		activity = Game.start();
		// The SDK keeps the first application it saw; each test has an application of its own.
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		// Clearing the active session as well keeps a session from an earlier test from answering
		// this test's Login.
		Session.setActiveSession(null);
		if (tokenCached) {
			Bundle token = new Bundle();
			TokenCachingStrategy.putToken(token, "TOKEN");
			// Expiry is 3600500 ms, an hour and half a second ahead, so GetExpiresIn reads about
			// 3600. The tests allow 5 either way.
			TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600500);
			TokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
			TokenCachingStrategy.putPermissions(token, Arrays.asList("public_profile"));
			// Saved through the SDK's shared-preferences cache, so Login can open a session from
			// it without a login activity.
			new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
		}
		// Destroy comes first so that Initialize takes effect again. A second Initialize without
		// Destroy keeps the first id, as initializeOnceAndApplicationId checks.
		FacebookAndroid.Destroy();
		FacebookAndroid.Initialize("123");
	}

	/** The login activity that was started; fails if none was. */
	private Intent login() {
		// Idling the main looper lets work posted by the binding start the activity before the
		// started activity is read.
		ShadowLooper.idleMainLooper();
		Intent login = shadowOf(activity).getNextStartedActivity();
		// If nothing was started, login is null and this line throws.
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		return login;
	}

	/** Plays the login activity's answer: the user cancels it. */
	private void cancelLogin() {
		shadowOf(activity).receiveResult(login(), Activity.RESULT_CANCELED, null);
		// Idles again so that the result's callbacks reach the engine before the test reads the
		// newest line.
		ShadowLooper.idleMainLooper();
	}

	/** Plays the login activity's answer: the user grants what was asked and gets token. */
	private void grantLogin(String token) {
		Intent login = login();
		// The looper is not idled here; the caller idles it, or webDialog does before reading the
		// dialog.
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, LoginAnswer.grant(login, token));
	}

	/** The web dialog on screen: the URL it loaded, after which the server redirects it to redirect. */
	private String webDialog(String redirect) throws Exception {
		ShadowLooper.idleMainLooper();
		// getWebView is not public, so reflection is used to reach the web view of the latest
		// dialog.
		Method getWebView = WebDialog.class.getDeclaredMethod("getWebView");
		getWebView.setAccessible(true);
		WebView view = (WebView) getWebView.invoke(ShadowDialog.getLatestDialog());
		String url = shadowOf(view).getLastLoadedUrl();
		// Passing the redirect to the client's shouldOverrideUrlLoading plays the server's answer;
		// the fbconnect success or cancel URL ends the dialog.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect);
		return url;
	}

	@Test
	public void initializeOnceAndApplicationId() {
		start(false);
		FacebookAndroid.Initialize("456");
		assertEquals("123", FacebookAndroid.GetApplicationId());
		FacebookAndroid.Destroy();
		// After Destroy the id falls back to FACEBOOK_APP_ID from the environment, or an empty
		// string when it is unset.
		assertEquals(System.getenv().getOrDefault("FACEBOOK_APP_ID", ""), FacebookAndroid.GetApplicationId());
		assertTrue(engine().contains("GetApplicationIdNative()"));
	}

	@Test
	public void loginStoresTokenAndReportsThenLogoutClears() {
		start(true);
		FacebookAndroid.Login();
		ShadowLooper.idleMainLooper();
		// With a cached token, Login finishes without a login activity and reports a null error.
		assertEquals("LoginFinishedNative(null)", engine().get(engine().size() - 1));
		assertTrue(FacebookAndroid.HasToken());
		assertEquals("TOKEN", FacebookAndroid.GetToken());
		assertEquals(3600, FacebookAndroid.GetExpiresIn(), 5);
		// The name is fetched later, so the test waits until IsFinished before reading it. Here it
		// ends up empty.
		waitFor(FacebookAndroid::IsFinished);
		assertEquals("", FacebookAndroid.GetName());

		FacebookAndroid.Logout();
		assertFalse(FacebookAndroid.HasToken());
		assertNull(FacebookAndroid.GetToken());
		assertNull(Session.getActiveSession());
	}

	@Test
	public void grantedPublishPermissionUpdatesTheLoginToken() {
		start(true);
		FacebookAndroid.Login();
		ShadowLooper.idleMainLooper();
		// On an open session, asking for new permissions starts a login activity, and grantLogin
		// answers it with a new token.
		FacebookAndroid.requestNewPermissions();
		grantLogin("NEWTOKEN");
		ShadowLooper.idleMainLooper();
		assertEquals("TokenUpdatedNative()", engine().get(engine().size() - 1));
		assertEquals("NEWTOKEN", FacebookAndroid.GetToken());
		// LoginAnswer grants 7200000 ms, so the expiry reads about 7200 seconds.
		assertEquals(7200, FacebookAndroid.GetExpiresIn(), 5);
		assertTrue(Game.logs("com.taltatia.FacebookAndroid").contains("got publish actions"));
	}

	@Test
	public void cancelledOrFailedLoginReportsItsError() {
		start(false);
		FacebookAndroid.Login();
		// With no cached token, Login waits on the login activity and is not finished yet.
		assertFalse(FacebookAndroid.IsFinished());
		cancelLogin();
		assertEquals("LoginFinishedNative(user cancelled)", engine().get(engine().size() - 1));
		assertTrue(FacebookAndroid.IsFinished());
		FacebookAndroid.Login();
		Intent login = login();
		shadowOf(activity).receiveResult(login, Activity.RESULT_OK, LoginAnswer.fail(login, "network down"));
		ShadowLooper.idleMainLooper();
		// The pattern allows any text before the error message, so only its ending is fixed.
		assertTrue(engine().get(engine().size() - 1).matches("LoginFinishedNative\\(.*network down\\)"));
		FacebookAndroid.Logout();
		assertFalse(FacebookAndroid.HasToken());
	}

	@Test
	public void feedPostLogsInFirstShowsTheFeedDialogAndAlwaysReports() throws Exception {
		start(false);
		FacebookAndroid.requestNewPermissions();
		// With no session, requesting permissions starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Without a session FeedPost logs in first, and even a cancelled login reports
		// FeedPostResultNative.
		FacebookAndroid.FeedPost("Tasty", "", "", "", "", "");
		cancelLogin();
		assertEquals("FeedPostResultNative()", engine().get(engine().size() - 1));
		FacebookAndroid.Logout();
		FacebookAndroid.FeedPost("Tasty", "", "", "", "", "");
		cancelLogin();
		assertEquals(2, engine().stream().filter("FeedPostResultNative()"::equals).count());

		FacebookAndroid.FeedPost("Tasty", "http://link.example", "http://pic.example", "Soup", "Cap", "Desc");
		grantLogin("TOKEN");
		// After a granted login the feed dialog opens. Cancelling it still reports a result, the
		// third one counted below.
		assertTrue(webDialog("fbconnect://cancel").contains("feed?"));
		assertEquals(3, engine().stream().filter("FeedPostResultNative()"::equals).count());
	}

	@Test
	public void sharePostAndShareOpenGraphUseTheWebFeedDialog() throws Exception {
		start(true);
		FacebookAndroid.Login();
		FacebookAndroid.SharePost("http://link.example", "Soup", "Cap", "http://pic.example", "Desc");
		// SharePost goes through the web feed dialog. A success redirect reports false, and a
		// cancel redirect reports true.
		assertTrue(webDialog("fbconnect://success?post_id=1").contains("name=Soup"));
		assertEquals("ShareOpenGraphDialogFinishedNative(false)", engine().get(engine().size() - 1));
		FacebookAndroid.ShareOpenGraph("Soup", "dish", "cook", "http://link.example", "Desc", "shot.png");
		// The loaded URL carries the caption Yes Chef, which is not among the arguments, so the
		// binding supplies it.
		assertTrue(webDialog("fbconnect://cancel").contains("caption=Yes%20Chef"));
		assertEquals("ShareOpenGraphDialogFinishedNative(true)", engine().get(engine().size() - 1));
	}

	@Test
	public void requestDialogLogsInFirstSendsOnlyNonEmptyFieldsAndCountsFriends() throws Exception {
		start(false);
		FacebookAndroid.RequestDialog("Come cook", "42", "", "");
		cancelLogin();
		// A cancelled login reports the request dialog as true with a count of 0.
		assertEquals("RequestDialogFinishedNative(true, 0)", engine().get(engine().size() - 1));
		FacebookAndroid.Logout();
		FacebookAndroid.RequestDialog("Come cook", "42", "", "");
		cancelLogin();
		// new String copies are equal in content to the literals but are not the same objects. The
		// asserts below then show that empty fields are dropped by content, not by identity.
		FacebookAndroid.RequestDialog("Come cook", new String("42"), new String(""), new String(""));
		grantLogin("TOKEN");
		// The success redirect names two recipients, to[0] and to[1], so the engine hears a count
		// of 2.
		String url = webDialog("fbconnect://success?request=9&to%5B0%5D=42&to%5B1%5D=43");
		assertTrue(url, url.contains("to=42") && !url.contains("suggestions") && !url.contains("data"));
		assertEquals("RequestDialogFinishedNative(false, 2)", engine().get(engine().size() - 1));
		FacebookAndroid.RequestDialog("Come cook", "", "1,2", "d");
		url = webDialog("fbconnect://cancel");
		// With an empty recipient, the suggestions 1,2 are sent with the comma encoded as %2C, and
		// data is kept.
		assertTrue(url, url.contains("suggestions=1%2C2") && url.contains("data=d") && !url.contains("to="));
		// Three cancels in all: two from cancelled logins and one from this dialog.
		assertEquals(3, engine().stream().filter("RequestDialogFinishedNative(true, 0)"::equals).count());
	}

	/** Plays the Facebook app's part: installed, it can present the share dialogs. */
	private void installFacebookApp() {
		ShadowBuild.setBrand("generic");
		activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ComponentName app = new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		IntentFilter platform = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		platform.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, platform);
		// The provider answers every query with two version rows, so the SDK finds a platform
		// protocol in the installed app.
		ShadowContentResolver.registerProviderInternal("com.facebook.katana.provider.PlatformProvider", new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor versions = new MatrixCursor(new String[] { "version" });
				versions.addRow(new Object[] { 20130618 });
				versions.addRow(new Object[] { 20141218 });
				return versions;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	/** The Facebook app's share dialog finishes with the user's gesture; returns what it was shown. */
	private Bundle answerNativeDialog(String gesture) {
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		Bundle result = new Bundle();
		// The app's result says the dialog completed with the given gesture; post and cancel are
		// the gestures used here.
		result.putBoolean("didComplete", true);
		result.putString("completionGesture", gesture);
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent(dialog).putExtra("com.facebook.platform.protocol.RESULT_ARGS", result));
		// Returns the arguments the dialog was started with, so the test can check what was
		// shared.
		return dialog.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
	}

	@Test
	public void nativeShareDialogsReportTheirResultAndPublishPermissionIsAsked() throws Exception {
		start(true);
		installFacebookApp();
		FacebookAndroid.SharePost("http://link.example", "Soup", "Cap", "http://pic.example", "Desc");
		// The link reaches the app as LINK in the method arguments, and a post gesture reports
		// false.
		assertEquals("http://link.example", answerNativeDialog("post").getString("LINK"));
		assertEquals("ShareOpenGraphDialogFinishedNative(false)", engine().get(engine().size() - 1));
		// A ten-byte shot.png in the app's files lets ShareOpenGraph attach the image; the app is
		// given it through NativeAppCallContentProvider.
		try (FileOutputStream out = activity.openFileOutput("shot.png", 0)) {
			out.write(new byte[10]);
		}
		FacebookAndroid.ShareOpenGraph("Soup", "dish", "cook", "http://link.example", "Desc", "shot.png");
		assertTrue(answerNativeDialog("cancel").toString().contains("NativeAppCallContentProvider"));
		assertEquals("ShareOpenGraphDialogFinishedNative(true)", engine().get(engine().size() - 1));

		FacebookAndroid.requestNewPermissions();
		cancelLogin();
		// Cancelling the publish login is logged as not getting publish actions.
		assertTrue(Game.logs("com.taltatia.FacebookAndroid").contains("didn't get publish actions"));

		// Reinitializing while no activity is set, and setting the activity afterwards, still
		// routes SharePost to the app.
		FacebookAndroid.setActivity(null);
		FacebookAndroid.Destroy();
		FacebookAndroid.Initialize("123");
		FacebookAndroid.setActivity(activity);
		FacebookAndroid.SharePost("http://link.example", "Soup", "Cap", "http://pic.example", "Desc");
		assertEquals("http://link.example", answerNativeDialog("post").getString("LINK"));
	}

	@Test
	public void helpersBuildImageObjectsAndCopyStreams() throws Exception {
		// With user_generated true, the image object holds the url and the flag as strings; with
		// false, the key is left out.
		assertEquals("{\"url\":\"p.png\",\"user_generated\":\"true\"}", FacebookAndroid.getImageListForAction("p.png", true).get(0).toString());
		assertFalse(FacebookAndroid.getImageObject("p.png", false).asMap().containsKey("user_generated"));
		File in = File.createTempFile("input", ".png");
		try (FileOutputStream out = new FileOutputStream(in)) {
			out.write(new byte[3000]);
		}
		// The file stream2file returns holds all 3000 bytes of the input.
		assertEquals(3000, Files.size(FacebookAndroid.stream2file(new FileInputStream(in)).toPath()));
	}
}
