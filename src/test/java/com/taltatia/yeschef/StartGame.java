package com.taltatia.yeschef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Android's part under Robolectric and no more. It builds the launcher activity
 * from its launcher intent, gives it a surface and a few frames as Android's GL thread would, and
 * prints what reached the engine. Run it with `mvn -q test -Dtest=StartGame`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() {
		MandreelChankaActivity activity = Game.start();
		System.out.println("launched from " + activity.getIntent() + ", resumed, surface 1280x720 created");
		for (int frame = 0; frame < 3; frame++) {
			activity.onDrawFrame(null);
		}
		System.out.println("3 frames drawn; the engine received:");
		for (String line : Game.engine()) {
			System.out.println("  " + line);
		}
	}
}
