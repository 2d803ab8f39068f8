/*
 * Tests of the game after it starts. game() sets up amy's group with its clients already in play.
 * Each test then drives Unity-side calls on the devices, drains the looper, and checks what Unity,
 * the toasts and the alerts received. One test uses reflection to reach the activity's private
 * Chord channel listener and fake a node leaving and rejoining. The send() helper pushes raw
 * messages over a device's channel to show that stray or malformed ones change nothing.
 */
package com.pelmenix.racewithwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.samsung.chord.IChordChannelListener;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The game once started: ready and go, race sync, results, drops, leaving. */
public class PlayTest extends GroupPlayBase {

	@Test
	public void theRaceStartsOnceAllAreReadyOrDropped() {
		List<ActivityForUnity> players = game("bob", "cat");
		players.get(0).setThePlayerAsReady();
		players.get(1).setThePlayerAsReady();
		idle();
		// Two of three ready is not enough. Once cat leaves, the remaining two start, with one
		// receiveCanMoveBunny each.
		assertEquals(0, unity("receiveCanMoveBunny()"));
		players.get(2).goToMainMenu();
		idle();
		assertEquals(2, unity("receiveCanMoveBunny()"));
	}

	@Test
	public void aReadyAfterTheStartIsSentAway() {
		List<ActivityForUnity> players = game("bob");
		ActivityForUnity bob = players.get(1);
		players.get(0).setThePlayerAsReady();
		bob.setThePlayerAsReady();
		idle();
		// A second ready from bob after the race began sends bob away with an alert. The server
		// then lists bob's node as permanently disconnected.
		bob.setThePlayerAsReady();
		idle();
		assertEquals(Arrays.asList("Sorry, you can't entered in to game play. Because now you have network problem!"),
				alerts());
		assertNull(bob.chordManager);
		assertTrue(players.get(0).listPermanentDisconnectedNodes
				.contains(players.get(0).listFinalPlayersNodes.get(1)));
	}

	@Test
	public void noReadyWithinFifteenSecondsSkipsThePlayer() throws Exception {
		List<ActivityForUnity> players = game("bob");
		players.get(1).myIntroStarted();
		// The loop waits in real time, 100 ms a round for up to 20 s, draining the looper each
		// round. It stops at the first alert.
		for (int i = 0; i < 200 && alerts().isEmpty(); i++) {
			Thread.sleep(100);
			idle();
		}
		String skipped = "Sorry, You are skipped from GroupPlay. because you took more times to start!";
		// The skip alert and toast, the disconnect toast and one return to the main menu must all
		// have happened by then.
		assertEquals(Arrays.asList(skipped), alerts());
		assertTrue(ShadowToast.showedToast(skipped));
		assertTrue(ShadowToast.showedToast("bob was disconnected!"));
		assertEquals(1, unity("returnToMainMenu()"));
	}

	@Test
	public void raceValuesGoToEachOtherPlayer() {
		List<ActivityForUnity> players = game("bob", "cat");
		ActivityForUnity bob = players.get(1);
		bob.setMyWordSpeedAndDelayVariableForOthers("3,1");
		bob.setMyFinalXPos("4.5");
		bob.setTheBunnyAnimation("jump");
		bob.setInitialPanelText("go");
		bob.setTheInitialTime(100);
		idle();
		players.get(0).setTheInitialTime(200);
		idle();
		// bob's values go to the two other players, so each receive call counts 2.
		assertEquals(2, unity("receiveTheWordSpeedAndDelayVariable(3,1)"));
		assertEquals(2, unity("receiveFinalXPos(4.5)"));
		assertEquals(2, unity("receiveTheBunnyAnimation(jump)"));
		assertEquals(2, unity("receiveInitialPanelText(go)"));
		// The first initial time sent wins: amy's later 200 does not replace bob's 100 on any
		// device.
		for (ActivityForUnity player : players)
			assertEquals(100, player.getTheInitialTime());
	}

	@Test
	public void resultsJoinInArrivalOrder() {
		List<ActivityForUnity> players = game("bob");
		players.get(1).setMyResult("r2");
		idle();
		players.get(0).setMyResult("r1");
		idle();
		// Results are joined with '$' in arrival order. bob's r2 comes alone, then r2$r1 after
		// amy's, and each list reaches both devices.
		assertEquals(2, unity("receiveTheResultList(r2)"));
		assertEquals(2, unity("receiveTheResultList(r2$r1)"));
	}

	@Test
	public void playersDroppingInPlay() {
		List<ActivityForUnity> players = game("bob", "cat");
		ActivityForUnity server = players.get(0), bob = players.get(1);
		bob.goToMainMenu();
		idle();
		// bob drops during play. Two toasts are shown in all, and one of them is the disconnect
		// notice.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.showedToast("bob was disconnected!"));
		// front() points the static context back at bob before it browses again.
		front(bob).setTheUserNameAndJoinWithOtherGroups("bob");
		idle();
		server.setTheGameToWin("amy won");
		idle();
		assertEquals("amy won", ShadowToast.getTextOfLatestToast());
		server.goToMainMenu();
		idle();
		// When the server leaves, a single alert reports that the group was disconnected.
		assertEquals(Arrays.asList("Group g1 was disconnected, so game is stopped!"), alerts());
	}

	@Test
	public void aPlayerDroppingBrieflyInTheRaceComesBack() throws Exception {
		List<ActivityForUnity> players = game("bob", "cat");
		for (ActivityForUnity player : players)
			player.setThePlayerAsReady();
		idle();
		// Chord tells the server that bob's node left and joined again.
		ActivityForUnity server = players.get(0);
		// The field is private, so reflection fetches the listener that ChordManager calls.
		// Calling it directly fakes bob's node leaving and rejoining the package-named channel.
		Field field = ActivityForUnity.class.getDeclaredField("ichordChannelListener");
		field.setAccessible(true);
		IChordChannelListener chord = (IChordChannelListener) field.get(server);
		// The entry at index 1 is taken as bob's node, following the join order in game().
		String bob = server.listFinalPlayersNodes.get(1);
		chord.onNodeLeft(bob, server.getPackageName());
		chord.onNodeJoined(bob, server.getPackageName());
		idle();
		assertTrue(ShadowToast.showedToast("bob is reconnected!"));
		assertTrue(ShadowToast.showedToast("You are reconnected!"));
		assertFalse(server.isDisconnectedNode(bob));
	}

	@Test
	public void leavingTheGame() {
		List<ActivityForUnity> players = game("bob", "cat");
		ActivityForUnity server = players.get(0);
		players.get(1).setTheGameToStop();
		players.get(2).goToMainMenu();
		idle();
		assertNull(players.get(1).chordManager);
		assertNull(players.get(2).chordManager);
		assertEquals(1, unity("returnToMainMenu()"));
		// bob and cat are the permanently disconnected nodes, in that order, whether they left by
		// setTheGameToStop or by goToMainMenu.
		assertEquals(server.listFinalPlayersNodes.subList(1, 3),
				server.listPermanentDisconnectedNodes);
		// Once the game is marked completed, showTheToast shows nothing, so the toast count stays
		// the same.
		server.setTheGameAsCompleted();
		int toasts = ShadowToast.shownToastCount();
		server.showTheToast("late");
		idle();
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void foreignAndMalformedMessagesAreDropped() {
		List<ActivityForUnity> players = game("bob");
		ActivityForUnity server = players.get(0);
		ActivityForUnity browser = front(device());
		browser.setTheUserNameAndJoinWithOtherGroups("dan");
		idle();
		// dan is not in the game. A message from dan's node, and an X_POSITION with no value from
		// bob, must both be ignored.
		send(browser, server.listFinalPlayersNodes.get(1), "X_POSITION:9");
		send(players.get(1), server.listFinalPlayersNodes.get(0), "X_POSITION:");
		assertEquals(0, unity("receiveFinalXPos(9)"));
		// Neither message sets isDataReceiving, and the server can still leave.
		assertFalse(server.isDataReceiving);
		server.goToMainMenu();
		assertNull(server.chordManager);
	}

	private static void send(ActivityForUnity from, String toNode, String data) {
		// Sends over the sender's own channel handle with the game's message type, as one payload
		// chunk of the text's bytes. The idle() afterwards delivers it.
		from.iChordChannel.sendData(toNode, "CHORD_NEXTWAVE_API_MESSAGE_TYPE",
				new byte[][] { data.getBytes() });
		idle();
	}
}
