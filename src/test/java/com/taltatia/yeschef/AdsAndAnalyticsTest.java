/*
 * Checks the MoPub and Upsight bindings after the game starts, through the lines they log under
 * the MoPub and Kontagent tags. The MoPub tests play a shown ad being dismissed or clicked, count
 * ad loads, and show that ShowAd finishes at once when no ad is ready or the activity is gone. The
 * Upsight test checks that empty arguments drop out of the logged events, and that a revenue value
 * that is not a whole number is rejected.
 */
package com.taltatia.yeschef;

import static com.taltatia.yeschef.Game.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsAndAnalyticsTest {
	@Test
	public void mopubShowsReadyAdsUntilDismissedOrClicked() {
		MandreelChankaActivity activity = Game.start();
		assertEquals("load YOUR_MOPUB_AD_UNIT_ID", logs("MoPub").get(0));
		assertEquals("app open com.taltatia.yeschef", logs("MoPub").get(1));
		MoPub.ShowAd();
		assertFalse(MoPub.PollAdFinished());
		activity.mMoPub.onInterstitialDismissed(null);
		assertTrue(MoPub.PollAdFinished());
		MoPub.ShowAd();
		assertFalse(MoPub.PollAdFinished());
		activity.mMoPub.onInterstitialClicked(null);
		assertTrue(MoPub.PollAdFinished());
		MoPub.Refresh();
		assertEquals(4, logs("MoPub").stream().filter(line -> line.startsWith("load ")).count());

		// After the activity is destroyed, a shown ad counts as finished at once.
		Game.controller.pause().stop().destroy();
		MoPub.ShowAd();
		assertTrue(MoPub.PollAdFinished());
	}

	@Test
	public void mopubFinishesAtOnceWithoutAReadyAdAndMarksIAPUsers() {
		Game.start();
		MoPub.ShowAd();
		MoPub.ShowAd();
		assertTrue(MoPub.PollAdFinished());
		MoPub.MarkAsIAPUser();
		MoPub.MarkAsIAPUser();
		Game.start();
		assertEquals(2, logs("MoPub").stream().filter(line -> line.equals("load YOUR_MOPUB_IAP_AD_UNIT_ID")).count());
	}

	@Test
	public void upsightSessionsAndEventsLeaveOutEmptyStrings() {
		Game.start();
		Upsight.EnableDebug();
		Upsight.StartSession("key");
		Upsight.CustomEvent("cooked", "a", "", "c", "", "5", "");
		Upsight.RevenueTracking("199", "", "b", "d");
		// A decimal revenue string throws NumberFormatException instead of being logged.
		assertThrows(NumberFormatException.class, () -> Upsight.RevenueTracking("1.99", "", "", ""));
		assertNull(Upsight.getSenderId("key"));
		Upsight.StopSession("key");
		List<String> lines = logs("Kontagent");
		// The first Kontagent entry is not checked; the session start is the second entry.
		assertEquals("startSession key production com.taltatia.yeschef debug", lines.get(1));
		assertTrue(lines.get(2).startsWith("deviceInformation "));
		// st2 and st4 are missing because their values were empty. Both maps print in key order,
		// so data comes before st2 on the revenue line.
		assertEquals("customEvent cooked {st1=a, st3=c, v=5}", lines.get(3));
		assertEquals("revenueTracking 199 {data=d, st2=b}", lines.get(4));
		assertEquals("stopSession key", lines.get(5));
	}
}
