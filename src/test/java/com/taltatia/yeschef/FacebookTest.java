package com.taltatia.yeschef;

import static com.taltatia.yeschef.Game.engine;
import static com.taltatia.yeschef.Game.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		Session.setActiveSession(null);
		if (tokenCached) {
			Bundle token = new Bundle();
			TokenCachingStrategy.putToken(token, "TOKEN");
			TokenCachingStrategy.putExpirationMilliseconds(token, System.currentTimeMillis() + 3600500);
			TokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
			TokenCachingStrategy.putPermissions(token, Arrays.asList("public_profile"));
			new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
		}
		FacebookAndroid.Destroy();
		FacebookAndroid.Initialize("123");
	}

	/** Plays the login activity's answer: the user cancels it. */
	private void cancelLogin() {
		ShadowLooper.idleMainLooper();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		ShadowLooper.idleMainLooper();
	}

	/** The web dialog on screen: the URL it loaded, after which the server redirects it to redirect. */
	private String webDialog(String redirect) throws Exception {
		ShadowLooper.idleMainLooper();
		Method getWebView = WebDialog.class.getDeclaredMethod("getWebView");
		getWebView.setAccessible(true);
		WebView view = (WebView) getWebView.invoke(ShadowDialog.getLatestDialog());
		String url = shadowOf(view).getLastLoadedUrl();
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, redirect);
		return url;
	}

	@Test
	public void initializeOnceAndApplicationId() {
		start(false);
		FacebookAndroid.Initialize("456");
		assertEquals("123", FacebookAndroid.GetApplicationId());
		FacebookAndroid.Destroy();
		assertEquals(System.getenv().getOrDefault("FACEBOOK_APP_ID", ""), FacebookAndroid.GetApplicationId());
		assertTrue(engine().contains("GetApplicationIdNative()"));
	}

	@Test
	public void loginStoresTokenAndReportsThenLogoutClears() {
		start(true);
		FacebookAndroid.Login();
		ShadowLooper.idleMainLooper();
		assertEquals("LoginFinishedNative(null)", engine().get(engine().size() - 1));
		assertTrue(FacebookAndroid.HasToken());
		assertEquals("TOKEN", FacebookAndroid.GetToken());
		assertEquals(3600, FacebookAndroid.GetExpiresIn(), 5);
		waitFor(FacebookAndroid::IsFinished);
		assertEquals("", FacebookAndroid.GetName());

		FacebookAndroid.Logout();
		assertFalse(FacebookAndroid.HasToken());
		assertNull(FacebookAndroid.GetToken());
		assertNull(Session.getActiveSession());
	}

	@Test
	public void cancelledLoginReportsUserCancelled() {
		start(false);
		FacebookAndroid.Login();
		assertFalse(FacebookAndroid.IsFinished());
		cancelLogin();
		assertEquals("LoginFinishedNative(user cancelled)", engine().get(engine().size() - 1));
		assertTrue(FacebookAndroid.IsFinished());
		FacebookAndroid.Logout();
		assertFalse(FacebookAndroid.HasToken());
	}

	@Test
	public void feedPostShowsTheFeedDialogAndAlwaysReports() throws Exception {
		start(true);
		FacebookAndroid.FeedPost("Tasty", "http://link.example", "http://pic.example", "Soup", "Cap", "Desc");
		assertTrue(webDialog("fbconnect://cancel").contains("feed?"));
		assertEquals("FeedPostResultNative()", engine().get(engine().size() - 1));

		FacebookAndroid.Logout();
		FacebookAndroid.FeedPost("Tasty", "", "", "", "", "");
		cancelLogin();
		assertEquals("FeedPostResultNative()", engine().get(engine().size() - 1));
	}

	@Test
	public void sharePostAndShareOpenGraphUseTheWebFeedDialog() throws Exception {
		start(true);
		FacebookAndroid.Login();
		FacebookAndroid.SharePost("http://link.example", "Soup", "Cap", "http://pic.example", "Desc");
		assertTrue(webDialog("fbconnect://success?post_id=1").contains("name=Soup"));
		assertEquals("ShareOpenGraphDialogFinishedNative(false)", engine().get(engine().size() - 1));
		FacebookAndroid.ShareOpenGraph("Soup", "dish", "cook", "http://link.example", "Desc", "shot.png");
		assertTrue(webDialog("fbconnect://cancel").contains("caption=Yes%20Chef"));
		assertEquals("ShareOpenGraphDialogFinishedNative(true)", engine().get(engine().size() - 1));
	}

	@Test
	public void requestDialogSendsOnlyNonEmptyFieldsAndCountsFriends() throws Exception {
		start(true);
		FacebookAndroid.RequestDialog("Come cook", new String("42"), new String(""), new String(""));
		String url = webDialog("fbconnect://success?request=9&to%5B0%5D=42&to%5B1%5D=43");
		assertTrue(url, url.contains("to=42") && !url.contains("suggestions") && !url.contains("data"));
		assertEquals("RequestDialogFinishedNative(false, 2)", engine().get(engine().size() - 1));
		FacebookAndroid.RequestDialog("Come cook", "", "1,2", "d");
		url = webDialog("fbconnect://cancel");
		assertTrue(url, url.contains("suggestions=1%2C2") && url.contains("data=d") && !url.contains("to="));
		assertEquals("RequestDialogFinishedNative(true, 0)", engine().get(engine().size() - 1));

		FacebookAndroid.Logout();
		FacebookAndroid.RequestDialog("Come cook", "42", "", "");
		cancelLogin();
		assertEquals("RequestDialogFinishedNative(true, 0)", engine().get(engine().size() - 1));
	}

	@Test
	public void helpersBuildImageObjectsAndCopyStreams() throws Exception {
		assertEquals("{\"url\":\"p.png\",\"user_generated\":\"true\"}", FacebookAndroid.getImageListForAction("p.png", true).get(0).toString());
		assertFalse(FacebookAndroid.getImageObject("p.png", false).asMap().containsKey("user_generated"));
		File in = File.createTempFile("input", ".png");
		try (FileOutputStream out = new FileOutputStream(in)) {
			out.write(new byte[3000]);
		}
		assertEquals(3000, Files.size(FacebookAndroid.stream2file(new FileInputStream(in)).toPath()));
	}
}
