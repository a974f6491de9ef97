/*
 * Checks the bridge between the Java side and the engine under Robolectric. Each test starts the
 * game and reads the lines logged under the engine's tag. The tests cover engine startup and
 * frames, touch and key routing, and pausing of the engine and its audio around lifecycle and
 * screen-lock broadcasts. They also cover HTTP requests against a local HttpServer, remote image
 * loads, saved files, and quitting. HTTP and image results reach the engine only during frames, so
 * those tests draw frames until the expected line appears. Audio state is read from the library's
 * private audio object by reflection.
 */
package com.taltatia.yeschef;

import static com.taltatia.yeschef.Game.engine;
import static com.taltatia.yeschef.Game.frameUntil;
import static com.taltatia.yeschef.Game.lastFrame;
import static com.taltatia.yeschef.Game.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioTrack;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.mandreeljni.MandreelJNILib;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private HttpServer server;
	/**
	 * Records each request's method, X-Game header and body, one request per line. Handler threads
	 * append to it under its own lock.
	 */
	private final StringBuilder requests = new StringBuilder();

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** A server on 127.0.0.1: /<code>/<size> answers that code with that many bytes. */
	private String serve() throws Exception {
		// Port 0 lets the system choose a free port, which is read back to build the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String[] path = exchange.getRequestURI().getPath().split("/");
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (requests) {
				requests.append(exchange.getRequestMethod()).append(' ').append(exchange.getRequestHeaders().getFirst("X-Game"))
						.append(' ').append(new String(body, "UTF-8")).append('\n');
			}
			// For /404/3 the split path is "", "404", "3", so path[1] is the status code and
			// path[2] is the body size.
			int size = Integer.parseInt(path[2]);
			// Giving the size up front sets the Content-Length, and the body is that many zero
			// bytes.
			exchange.sendResponseHeaders(Integer.parseInt(path[1]), size);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[size]);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The game sends a request; frames are drawn until its result has reached the engine. */
	private static void xhr(int id, String url, int mode, byte[] data, String... headers) {
		MandreelJNILib.xhr_send(id, url, mode, data, headers);
		// Each request has its own id, so frames are drawn until the response line carrying that
		// id appears.
		frameUntil("xhrresponse(" + id + ",");
	}

	private static Object audio(String name) throws Exception {
		// m_audio is a private static field of the library. The wanted field is looked up on that
		// field's declared type and read from its current value.
		Field audio = MandreelJNILib.class.getDeclaredField("m_audio");
		audio.setAccessible(true);
		Field field = audio.getType().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(audio.get(null));
	}

	private static AudioTrack track() throws Exception {
		return (AudioTrack) audio("mTrack");
	}

	private static void waitForAudio(int state) {
		waitFor(() -> {
			try {
				// A null track means audio has not started yet, so the wait continues.
				return track() != null && track().getPlayState() == state;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void startInitsTheEngineOnceAndRunsEachFrame() {
		MandreelChankaActivity activity = Game.start();
		activity.onDrawFrame(null);
		// A second surface must only restore the GL context, and its new 640x480 size must not
		// start another init.
		activity.onSurfaceCreated(null, null);
		activity.onSurfaceChanged(null, 640, 480);
		activity.onDrawFrame(null);

		String app = activity.getApplicationInfo().sourceDir;
		String files = activity.getFilesDir().getAbsolutePath() + "/";
		List<String> lines = engine();
		assertEquals(1, lines.stream().filter(line -> line.startsWith("init(")).count());
		// init carries the first size 1280x720, the package name, the APK path, two positive
		// numbers and the files directory with a trailing slash.
		assertTrue(lines.get(2), lines.get(2).matches("init\\(1280, 720, com.taltatia.yeschef, \\Q" + app + "\\E, [1-9]\\d*, [1-9]\\d*, \\Q" + files + "\\E\\)"));
		// After init come a step, the restore from the second surface, and another step.
		assertEquals(Arrays.asList("step()", "restoreglcontext()", "step()"), lines.subList(3, lines.size()));
		waitForAudio(AudioTrack.PLAYSTATE_PLAYING);
	}

	@Test
	public void touchesReachTheEngineOnTheNextFrameInOrder() {
		MandreelChankaActivity activity = Game.start();
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[0].id = 3;
		ids[1].id = 7;
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 1;
		at[1].x = 2;
		// Pointers with ids 3 and 7 start at x 1 and 2. The move adds a batch at x 10 and 20, and
		// the pointer-up acts on index 1, which is id 7.
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		MotionEvent move = MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
		at[0].x = 10;
		at[1].x = 20;
		move.addBatch(2, at, 0);
		activity.dispatchTouchEvent(move);
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// Touches are queued and only sent when a frame is drawn.
		assertFalse(engine().stream().anyMatch(line -> line.startsWith("sendTouch")));

		activity.onDrawFrame(null);
		// Each line is action, pointer id, x, y. Down (0) is for id 3. The move (2) sends, for
		// each pointer, its older position and then its newer one: id 3 at 1 then 10, id 7 at 2
		// then 20. Pointer up (6) is for id 7 at its last x.
		assertEquals(Arrays.asList("sendTouch(0, 3, 1, 0)", "sendTouch(2, 3, 1, 0)", "sendTouch(2, 3, 10, 0)",
				"sendTouch(2, 7, 2, 0)", "sendTouch(2, 7, 20, 0)", "sendTouch(6, 7, 20, 0)"), lastFrame());
	}

	@Test
	public void backGoesToTheEngineOtherKeysToAndroid() {
		MandreelChankaActivity activity = Game.start();
		// Back is consumed and does not finish the activity. A is left to Android, and only one
		// sendKey line reaches the engine.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals(1, engine().stream().filter(line -> line.startsWith("sendKey")).count());
		assertTrue(engine().contains("sendKeyBack()"));
	}

	@Test
	public void pauseResumeAndScreenLockPauseTheEngineAndAudio() throws Exception {
		MandreelChankaActivity activity = Game.start();
		waitForAudio(AudioTrack.PLAYSTATE_PLAYING);
		Game.controller.pause();
		assertEquals("mandreelonpause()", engine().get(engine().size() - 1));
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track().getPlayState());
		Thread audio = (Thread) audio("mStreamThread");
		// Waits until the audio thread is sleeping while paused, so that resume is timed against
		// that thread.
		waitFor(() -> audio.getState() == Thread.State.TIMED_WAITING);
		long resumed = System.nanoTime();
		Game.controller.resume();
		// Resume must return within two seconds instead of waiting on the sleeping audio thread.
		assertTrue("the UI thread waited for the paused audio", System.nanoTime() - resumed < 2000000000L);
		assertEquals("mandreelonresume()", engine().get(engine().size() - 1));
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());

		// Screen off pauses audio and user present resumes it. After a second screen off, a touch
		// resumes it at once.
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitForAudio(AudioTrack.PLAYSTATE_PAUSED);
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		waitForAudio(AudioTrack.PLAYSTATE_PLAYING);
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitForAudio(AudioTrack.PLAYSTATE_PAUSED);
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
	}

	@Test
	public void resumeKeepsAudioPausedWhileTheScreenIsLocked() throws Exception {
		MandreelChankaActivity activity = Game.start();
		waitForAudio(AudioTrack.PLAYSTATE_PLAYING);
		Game.controller.pause();
		// Screen on alone does not unlock the device, so the following resume must leave audio
		// paused until USER_PRESENT arrives.
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		Game.controller.resume();
		assertEquals(AudioTrack.PLAYSTATE_PAUSED, track().getPlayState());
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		waitForAudio(AudioTrack.PLAYSTATE_PLAYING);
	}

	@Test
	public void httpResultsReachTheEngineOnTheNextFrame() throws Exception {
		Game.start();
		String url = serve();
		// The 70000-byte body gives two progress lines for id 1 before the response, which reports
		// status 200 and the length twice.
		xhr(1, url + "/200/70000", 0, null);
		List<String> get = engine().stream().filter(line -> line.matches("xhr[a-z]*\\(1, .*")).collect(Collectors.toList());
		assertEquals(3, get.size());
		assertTrue(get.get(0), get.get(0).startsWith("xhrprogress(1, 70000, 3"));
		assertTrue(get.get(1), get.get(1).startsWith("xhrprogress(1, 70000, 6"));
		assertEquals("xhrresponse(1, 200, 70000, 70000)", get.get(2));

		// Modes 0 to 3 map to GET, POST, PUT and DELETE, as the recorded requests show. The
		// trailing strings are header name and value pairs.
		xhr(2, url + "/200/3", 1, "body".getBytes(), "X-Game", "chef");
		xhr(3, url + "/200/4", 2, "put".getBytes());
		xhr(4, url + "/200/5", 3, null);
		// GET and DELETE send an empty body, and only the POST carries the X-Game header.
		assertEquals("GET null \nPOST chef body\nPUT null put\nDELETE null \n", requests.toString());
		assertTrue(engine().containsAll(Arrays.asList("xhrresponse(2, 200, 3, 3)", "xhrresponse(3, 200, 4, 4)", "xhrresponse(4, 200, 5, 5)")));
	}

	@Test
	public void httpErrorsGiveTheirCodeOrTen() throws Exception {
		Game.start();
		String url = serve();
		xhr(5, url + "/404/3", 0, null);
		xhr(6, url + "/201/3", 3, null);
		xhr(7, url + "/500/3", 1, "x".getBytes());
		xhr(8, "http://127.0.0.1:1/", 0, null);
		// A 404 and a 201 report their own status with no data. A 500 on POST and a refused
		// connection to port 1 both report 10.
		assertTrue(engine().containsAll(Arrays.asList("xhrresponse(5, 404, 0, null)", "xhrresponse(6, 201, 0, null)",
				"xhrresponse(7, 10, 0, null)", "xhrresponse(8, 10, 0, null)")));
	}

	@Test
	public void remoteImagesReachTheEngineOrNull() throws Exception {
		Game.start();
		String url = serve();
		// Image 9 is served and image 10 gets a 404. Each is awaited by its own id, and the failed
		// one reports null.
		MandreelJNILib.load_bitmap_url(url + "/200/600", 9);
		MandreelJNILib.load_bitmap_url(url + "/404/600", 10);
		frameUntil("bitmaploadresponseok(10,");
		frameUntil("bitmaploadresponseok(9,");
		assertTrue(engine().containsAll(Arrays.asList("bitmaploadresponseok(9, 600)", "bitmaploadresponseok(10, null)")));
	}

	@Test
	public void uploadImageDecodesAndUploads() {
		Game.start();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		MandreelJNILib.upload_image(png.toByteArray());
	}

	@Test
	public void savedFilesAreReplacedReadSizedAndDeleted() {
		Game.start();
		assertEquals(-1, MandreelJNILib.available_data("save"));
		// save_data writes only the count given, 3 of the 4 bytes. The second save replaces the
		// file, so 2 bytes remain.
		assertEquals(3, MandreelJNILib.save_data("save", new byte[] { 1, 2, 3, 4 }, 3));
		assertEquals(2, MandreelJNILib.save_data("save", new byte[] { 5, 6 }, 2));
		assertEquals(2, MandreelJNILib.available_data("save"));
		byte[] buffer = new byte[4];
		// read_data returns the 2 bytes on file and leaves the rest of the buffer as it was.
		assertEquals(2, MandreelJNILib.read_data("save", buffer, 4));
		assertArrayEquals(new byte[] { 5, 6, 0, 0 }, buffer);
		// delete_file returns 0 when the file existed and -1 when it is already gone.
		assertEquals(0, MandreelJNILib.delete_file("save"));
		assertEquals(-1, MandreelJNILib.delete_file("save"));
		assertEquals(-1, MandreelJNILib.available_data("save"));
	}

	@Test
	public void quitShowsHomeAndExitFinishesAndEndsTheProcess() {
		MandreelChankaActivity activity = Game.start();
		// QuitApp starts the home screen but does not finish the activity.
		MandreelJNILib.QuitApp();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.getAction().equals(Intent.ACTION_MAIN) && home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());

		// The security manager turns System.exit into a SecurityException carrying the status, so
		// the test keeps running and can check that the status is 0.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			assertEquals("exit 0", assertThrows(SecurityException.class, MandreelJNILib::MandreelExit).getMessage());
		} finally {
			// Removed in finally, so later tests run without it even when the assert fails.
			System.setSecurityManager(null);
		}
		// MandreelExit finishes the activity before it asks to exit.
		assertTrue(activity.isFinishing());
	}
}
