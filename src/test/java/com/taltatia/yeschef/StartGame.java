package com.taltatia.yeschef;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Android's part under Robolectric and no more. It builds the launcher activity,
 * gives it a surface and a few frames as Android's GL thread would, and prints what reached the
 * engine. Run it with `mvn -q test -Dtest=StartGame`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		System.out.println("launcher intent: " + launcher);
		MandreelChankaActivity activity = Robolectric.buildActivity(MandreelChankaActivity.class, launcher)
				.create().start().resume().get();
		System.out.println("activity resumed: " + activity);
		activity.onSurfaceCreated(null, null);
		activity.onSurfaceChanged(null, 1280, 720);
		for (int frame = 0; frame < 3; frame++) {
			activity.onDrawFrame(null);
		}
		System.out.println("surface 1280x720 created, 3 frames drawn; the engine received:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mandreeljni")) {
			System.out.println("  " + item.msg);
		}
	}
}
