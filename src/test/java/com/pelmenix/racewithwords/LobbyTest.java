/*
 * Lobby-stage tests, from creating a group to starting a game or leaving before play. Devices are
 * built with the GroupPlayBase helpers. Each test then checks the calls Unity received, the alerts
 * and toasts shown, and fields of ActivityForUnity such as CHORD_MODE, chordManager and the node
 * lists. They cover browsing, the version check in both directions, bunny and name clashes, the
 * ten-player limit, and what happens to devices that are still browsing or choosing when play
 * starts.
 */
package com.pelmenix.racewithwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pelmenix.racewithwords.ActivityForUnity.NO_GROUPS_FOUND;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Creating, browsing, joining and starting a group. */
public class LobbyTest extends GroupPlayBase {

	@Test
	public void createBrowseAndJoin() {
		ActivityForUnity server = server(2);
		// Creating a group joins the Chord channel named by the package name.
		assertNotNull(server.chordManager.getJoinedChannel(server.getPackageName()));
		ActivityForUnity client = chooser("bob", 1f);
		// One group, g1, with one member out of ten. Later tests show the first count rising and
		// falling as members join and leave.
		assertEquals(1, unity("receiveTheGroupNameList(g1:1/10:1)"));
		assertEquals(1, unity("goToTheBunnySelection()"));
		client.setTheBunny(3);
		idle();
		assertEquals(1, unity("receiveTheDifficulty(easy)"));
		assertEquals(1, unity("goToFinalPlayersList(CAN_JOIN)"));
		// UnityPlayer.messages is shared by all devices. So each player index arrives once, while
		// the name and bunny lists arrive twice, once for amy and once for bob.
		assertEquals(1, unity("receiveThePlayerIndex(0)"));
		assertEquals(1, unity("receiveThePlayerIndex(1)"));
		assertEquals(2, unity("receiveThePlayerNameList(amy,bob)"));
		assertEquals(2, unity("receiveThePlayerBunnyIndexList(2,3)"));
		assertTrue(client.CHORD_MODE == ActivityForUnity.SHOW_FINAL_PLYERS_LIST);
	}

	@Test
	public void startingSendsBrowsersAndChoosersAway() {
		ActivityForUnity server = server(0);
		client("bob", 1);
		// dan only browses, and cat has picked the group but no bunny. Starting the game must
		// reach both of them.
		ActivityForUnity browser = front(device());
		browser.setTheUserNameAndJoinWithOtherGroups("dan");
		ActivityForUnity cat = chooser("cat", 1f);
		server.setTheGameToStart();
		idle();
		// Two start calls, one for each member that picked a bunny.
		assertEquals(2, unity("receiveTheGameToStart()"));
		// The started group drops out of dan's list.
		assertEquals(NO_GROUPS_FOUND, last("receiveTheGroupNameList"));
		assertEquals("[This group was started to play.]", alerts().toString());
		// cat, still choosing, gets the one alert. Its Chord is stopped and it is back at
		// MAIN_MENU.
		assertNull(cat.chordManager);
		assertEquals(ActivityForUnity.MAIN_MENU, cat.CHORD_MODE);
	}

	@Test
	public void createClearsOldDataAndNeedsWifi() throws Exception {
		ActivityForUnity server = front(device());
		// The parent of the cache directory is the app's data directory.
		File data = new File(server.getCacheDir().getParent());
		assertTrue(new File(data, "lib/libgame.so").getParentFile().mkdirs());
		assertTrue(new File(data, "lib/libgame.so").createNewFile());
		assertTrue(new File(data, "files/old").getParentFile().mkdirs());
		assertTrue(new File(data, "files/old").createNewFile());
		// Wi-Fi is switched off first, so one call shows both the clearing of old data and the
		// refusal without Wi-Fi.
		wifi(false);
		server.setTheUserNameAndGroupName("amy,g1,easy");
		idle();
		// Everything except lib is removed, and lib keeps its contents.
		assertEquals("[lib]", Arrays.toString(data.list()));
		assertTrue(new File(data, "lib/libgame.so").exists());
		assertEquals("Wifi is turned off. You have to turn it on.",
				ShadowToast.getTextOfLatestToast());
		assertNull(server.chordManager);
	}

	@Test
	public void browsingFollowsGroupsAndCounts() {
		// dan browses before any group exists, so the later asserts see the updates pushed as
		// groups appear, gain and lose members, and go away.
		ActivityForUnity browser = front(device());
		browser.setTheUserNameAndJoinWithOtherGroups("dan");
		ActivityForUnity g1 = server(0);
		ActivityForUnity g2 = front(device());
		g2.setTheUserNameAndGroupName("zoe,g2,hard");
		idle();
		// Groups are listed comma-separated. g2 never had setTheTheme called, and its last field
		// is 0 where g1's is 1.
		assertEquals("g1:1/10:1,g2:1/10:0", last("receiveTheGroupNameList"));
		ActivityForUnity bob = client("bob", 1);
		assertEquals("g1:2/10:1,g2:1/10:0", last("receiveTheGroupNameList"));
		bob.goToMainMenu();
		idle();
		assertEquals("g1:1/10:1,g2:1/10:0", last("receiveTheGroupNameList"));
		// When the server leaves, its group disappears from the list.
		g1.goToMainMenu();
		idle();
		assertEquals("g2:1/10:0", last("receiveTheGroupNameList"));
		g2.goToMainMenu();
		idle();
		assertEquals(NO_GROUPS_FOUND, last("receiveTheGroupNameList"));
	}

	@Test
	public void versionCheckBothWays() {
		server(0);
		// A 0.5 chooser gets the higher-version alert and a 2.0 chooser the lower-version one.
		// Neither reaches bunny selection, while a matching 1.0 chooser does.
		chooser("old", 0.5f);
		chooser("new", 2f);
		assertEquals("[This group is running on a higher version than yours. Please try someother group., "
				+ "This group is running on a lower version than yours. Please try someother group.]",
				alerts().toString());
		assertEquals(0, unity("goToTheBunnySelection()"));
		chooser("same", 1f);
		assertEquals(1, unity("goToTheBunnySelection()"));
	}

	@Test
	public void takenBunniesAndNames() {
		server(2);
		// Amy picks bunny 2, which the server already holds as amy.
		ActivityForUnity amy = chooser("Amy", 1f);
		amy.setTheBunny(2);
		idle();
		assertEquals("Sorry, this bunny was already selected by amy",
				ShadowToast.getTextOfLatestToast());
		// A taken bunny leaves the chooser in BUNNY_SELECTION, told ALREADY_SELECTED, so it can
		// pick again.
		assertEquals(1, unity("goToFinalPlayersList(ALREADY_SELECTED)"));
		assertEquals(ActivityForUnity.BUNNY_SELECTION, amy.CHORD_MODE);
		amy.setTheBunny(3);
		ActivityForUnity other = chooser(" amy", 1f);
		other.setTheBunny(3);
		idle();
		assertEquals("Sorry, this bunny was already selected by Amy(1)",
				ShadowToast.getTextOfLatestToast());
		other.setTheBunny(4);
		idle();
		// "Amy" and " amy" clash with "amy" ignoring case and the leading space. Each keeps its
		// own spelling and gets (1) and then (2), in join order. Three calls means all three
		// members received the list.
		assertEquals(3, unity("receiveThePlayerNameList(amy,Amy(1), amy(2))"));
		assertEquals(3, unity("receiveThePlayerBunnyIndexList(2,3,4)"));
		assertEquals(1, unity("receiveThePlayerIndex(2)"));
	}

	@Test
	public void aGroupOfTenTakesNoMore() {
		server(0);
		// With the server and p1 to p8, the group holds nine.
		for (int i = 1; i < 9; i++)
			client("p" + i, i);
		ActivityForUnity browser = front(device());
		browser.setTheUserNameAndJoinWithOtherGroups("w");
		idle();
		assertEquals("g1:9/10:1", last("receiveTheGroupNameList"));
		// x, y and z all choose while there are nine members, then compete for the last place.
		ActivityForUnity x = chooser("x", 1f);
		ActivityForUnity y = chooser("y", 1f);
		ActivityForUnity z = chooser("z", 1f);
		x.setTheBunny(10);
		y.setTheBunny(11);
		idle();
		// x picks first and becomes the tenth member, and the full group leaves the browse list.
		assertEquals(ActivityForUnity.SHOW_FINAL_PLYERS_LIST, x.CHORD_MODE);
		assertEquals(NO_GROUPS_FOUND, last("receiveTheGroupNameList"));
		z.setTheBunny(12);
		idle();
		String full = "The group 'g1' is full. Try to join another group.";
		// y and z each get the full alert and lose their Chord.
		assertEquals(Arrays.asList(full, full), alerts());
		assertNull(y.chordManager);
		assertNull(z.chordManager);
		ActivityForUnity late = front(device());
		late.setTheUserNameAndJoinWithOtherGroups("v");
		idle();
		// A device that browses after the group filled finds no servers at all.
		assertTrue(late.listServersNode.isEmpty());
	}

	@Test
	public void aClientLeavingTheLobby() {
		ActivityForUnity server = server(0);
		ActivityForUnity bob = client("bob", 1);
		ActivityForUnity cat = client("cat", 2);
		ActivityForUnity browser = front(device());
		browser.setTheUserNameAndJoinWithOtherGroups("dan");
		idle();
		bob.setTheGameToStop();
		idle();
		// bob left, so the lists without him are sent again, once each to amy and cat.
		assertEquals(2, unity("receiveThePlayerNameList(amy,cat)"));
		assertEquals(2, unity("receiveThePlayerBunnyIndexList(0,2)"));
		assertEquals(1, cat.playerIndex);
		// cat's final-player list is rebuilt from the server's lists without bob, and cat's index
		// moves down to 1.
		assertEquals(Arrays.asList(server.listFinalPlayersNodes.get(0),
				server.listClientsNode.get(0)), cat.listFinalPlayersNodes);
		assertEquals("g1:2/10:1", last("receiveTheGroupNameList"));
		// Only bob is returned to the main menu.
		assertEquals(1, unity("returnToMainMenu()"));
	}
}
