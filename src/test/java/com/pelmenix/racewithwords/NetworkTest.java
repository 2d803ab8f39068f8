/*
 * Switches the shared Wi-Fi off and on with GroupPlayBase.wifi() and checks how the devices react.
 * In play, both server and client stop, with disconnect toasts and an alert. In the lobby, the
 * server falls back to game-mode selection and its Chord stops, while a browsing device sees an
 * empty group list. When Wi-Fi returns, the browsing device gets its Chord back.
 */
package com.pelmenix.racewithwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Wi-Fi lost or back, as Chord reports it. */
public class NetworkTest extends GroupPlayBase {

	@Test
	public void losingWifiInPlayStopsServerAndClient() {
		List<ActivityForUnity> players = game("bob");
		wifi(false);
		assertTrue(ShadowToast.showedToast("Now your network is disconnected!"));
		assertTrue(ShadowToast.showedToast("Now your network is disconnected, So your game is stopped!"));
		assertEquals(1, unity("returnToMainMenu()"));
		assertEquals(Arrays.asList("Sorry, you have lost the connection to the desired wi-fi network. So your game is stopped!"),
				alerts());
		assertNull(players.get(1).chordManager);
	}

	@Test
	public void losingWifiInTheLobbyStopsTheServerAndEmptiesBrowsers() {
		ActivityForUnity server = server(0);
		ActivityForUnity browser = front(device());
		browser.setTheUserNameAndJoinWithOtherGroups("dan");
		idle();
		assertEquals("g1:1/10:1", last("receiveTheGroupNameList"));
		wifi(false);
		assertEquals(1, unity("goToGameModeSelection()"));
		assertNull(server.chordManager);
		assertEquals(ActivityForUnity.NO_GROUPS_FOUND, last("receiveTheGroupNameList"));
		// Wi-Fi coming back is reported by toast, and the browser's chordManager is set again.
		wifi(true);
		assertEquals("Now your wifi host network is connected!",
				ShadowToast.getTextOfLatestToast());
		assertNotNull(browser.chordManager);
	}
}
