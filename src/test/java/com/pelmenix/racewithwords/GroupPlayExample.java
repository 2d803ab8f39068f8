/*
 * Runs one scripted two-device game and prints a readable trace of it. Each step() runs its device
 * calls and drains the main looper. It then prints only the Unity messages, toasts and alerts that
 * appeared since the previous step, tracked by three counters. System.out is replaced by a
 * discarding stream for the whole run, so only the trace, written to the saved original stream,
 * reaches the console.
 */
package com.pelmenix.racewithwords;

import com.unity3d.player.UnityPlayer;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: a whole group game on two devices, run by `mvn -q test -Dtest=GroupPlayExample`.
 * It plays Unity's part and the device's, and prints for each step what Unity was told and any
 * toast or alert. The activity's own debug lines are left out of the output.
 */
public class GroupPlayExample extends GroupPlayBase {

	/**
	 * Captured when the test object is built, before playOneGame swaps System.out, so step() can
	 * still print while the activity's own output is discarded.
	 */
	private final PrintStream out = System.out;
	private int seenMessages, seenToasts, seenAlerts;

	@Test
	public void playOneGame() {
		// The finally block restores the stream, so a failing step does not leave later tests
		// without console output.
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		try {
			ActivityForUnity amy = device();
			step("Server amy creates group g1 with theme 1 and bunny 2", () -> {
				amy.setTheUserNameAndGroupName("amy,g1,easy");
				amy.setMyVersion(1f);
				amy.setTheTheme(1);
				amy.setTheBunny(2);
			});
			ActivityForUnity client = device();
			step("Client Amy browses", () -> {
				client.setTheUserNameAndJoinWithOtherGroups("Amy");
				client.setMyVersion(1f);
			});
			step("Amy joins group 0", () -> client.setTheJoinedGroupIndex(0));
			step("Amy tries bunny 2", () -> client.setTheBunny(2));
			step("Amy tries bunny 3", () -> client.setTheBunny(3));
			step("amy starts the game", () -> amy.setTheGameToStart());
			step("Both load the intro and get ready", () -> {
				amy.myIntroStarted();
				client.myIntroStarted();
				amy.setThePlayerAsReady();
				client.setThePlayerAsReady();
			});
			step("Amy sends her x position", () -> client.setMyFinalXPos("4.5"));
			step("Both send their results", () -> {
				amy.setMyResult("amy 52 wpm");
				client.setMyResult("Amy 48 wpm");
			});
			step("Amy leaves", () -> client.setTheGameToStop());
		} finally {
			System.setOut(out);
		}
	}

	private void step(String heading, Runnable action) {
		out.println();
		out.println("== " + heading);
		action.run();
		idle();
		while (seenMessages < UnityPlayer.messages.size())
			out.println("  Unity: " + UnityPlayer.messages.get(seenMessages++));
		// Only the newest toast is printed, so if one step shows several toasts, the earlier ones
		// are not listed.
		if (ShadowToast.shownToastCount() > seenToasts) {
			seenToasts = ShadowToast.shownToastCount();
			out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		// alerts() rebuilds the whole list on every call, oldest first, so indexing from
		// seenAlerts picks up just the new alerts.
		while (seenAlerts < alerts().size())
			out.println("  alert: " + alerts().get(seenAlerts++));
	}
}
