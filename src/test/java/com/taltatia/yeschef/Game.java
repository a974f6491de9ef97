package com.taltatia.yeschef;

import static org.junit.Assert.fail;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: starts the game as Android would and reads what reached the engine stand-in. */
final class Game {
	static ActivityController<MandreelChankaActivity> controller;

	/** The launcher activity built from its launcher intent, resumed, with its first surface. */
	static MandreelChankaActivity start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		controller = Robolectric.buildActivity(MandreelChankaActivity.class, launcher).setup();
		MandreelChankaActivity activity = controller.get();
		activity.onSurfaceCreated(null, null);
		activity.onSurfaceChanged(null, 1280, 720);
		return activity;
	}

	static List<String> logs(String tag) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** What reached the engine stand-in. */
	static List<String> engine() {
		return logs("mandreeljni");
	}

	/** Engine lines since the last step(), that is what the latest frame handed on. */
	static List<String> lastFrame() {
		List<String> lines = engine();
		return lines.subList(lines.lastIndexOf("step()") + 1, lines.size());
	}

	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (!condition.getAsBoolean()) {
			fail("timed out");
		}
	}

	/** Draws frames until the engine has received a line starting with prefix. */
	static void frameUntil(String prefix) {
		waitFor(() -> {
			controller.get().onDrawFrame(null);
			return engine().stream().anyMatch(line -> line.startsWith(prefix));
		});
	}
}
