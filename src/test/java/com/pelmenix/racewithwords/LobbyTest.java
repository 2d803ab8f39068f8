package com.pelmenix.racewithwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Creating, browsing and joining a group: J4 to J9 of the jobs. */
public class LobbyTest extends GroupPlayBase {

	@Test
	public void createBrowseAndJoin() {
		ActivityForUnity server = server(2);
		assertNotNull(server.chordManager.getJoinedChannel(server.getPackageName()));
		ActivityForUnity client = chooser("bob", 1f);
		assertEquals(1, unity("receiveTheGroupNameList(g1:1/10:1)"));
		assertEquals(1, unity("goToTheBunnySelection()"));
		client.setTheBunny(3);
		idle();
		assertEquals(1, unity("receiveTheDifficulty(easy)"));
		assertEquals(1, unity("goToFinalPlayersList(CAN_JOIN)"));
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
		ActivityForUnity browser = front(device());
		browser.setTheUserNameAndJoinWithOtherGroups("dan");
		ActivityForUnity cat = chooser("cat", 1f);
		server.setTheGameToStart();
		idle();
		assertEquals(2, unity("receiveTheGameToStart()"));
		assertEquals(1, unity("receiveTheGroupNameList(NO_GROUPS_FOUND)"));
		assertEquals("[This group was started to play.]", alerts().toString());
		assertNull(cat.chordManager);
		assertEquals(ActivityForUnity.MAIN_MENU, cat.CHORD_MODE);
	}
}
