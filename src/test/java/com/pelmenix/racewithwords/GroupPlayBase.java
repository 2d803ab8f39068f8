/*
 * Shared base for the group-play tests. It launches ActivityForUnity instances through Robolectric
 * and keeps them in a list so that stopDevices can stop each one's chordManager. It also drives
 * the connectivity state that all devices observe. The helpers build a lobby in order: server()
 * makes a group, chooser() browses and picks the first group, client() picks a bunny, and game()
 * starts play. After each step they drain the main looper so that queued callbacks run before the
 * next call. unity(), last() and alerts() read back what Unity was told and which alerts were
 * shown.
 */
package com.pelmenix.racewithwords;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Devices for the tests and the example: each is an ActivityForUnity as Robolectric starts it, on
 * the Chord replacement's in-process network, all on one Wi-Fi. Unity's part is
 * played by calling the activity's public methods; what Unity was told is in UnityPlayer.messages.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GroupPlayBase {

	/**
	 * Every device this test built, so stopDevices reaches them all, including devices a test no
	 * longer holds.
	 */
	private final List<ActivityForUnity> devices = new ArrayList<ActivityForUnity>();

	@Before
	public void clearUnity() {
		// UnityPlayer.messages is static, so without this clear, unity() and last() would also
		// count calls made in earlier tests.
		UnityPlayer.messages.clear();
	}

	/** The network outlives a test, so every device leaves it. */
	@After
	public void stopDevices() {
		// A device whose chordManager is null is skipped, which covers devices the game has
		// already sent away.
		for (ActivityForUnity device : devices)
			if (device.chordManager != null)
				device.chordManager.stop();
	}

	ActivityForUnity device() {
		return device(new Intent());
	}

	ActivityForUnity device(Intent launch) {
		// setup() takes the activity through its create-to-resume lifecycle before the test calls
		// anything on it.
		ActivityForUnity device = Robolectric
				.buildActivity(ActivityForUnity.class, launch).setup().get();
		devices.add(device);
		// Each new device turns Wi-Fi on again and broadcasts the change. A device therefore
		// starts online even if a test switched Wi-Fi off earlier, and every earlier device hears
		// the change too.
		wifi(true);
		return device;
	}

	/**
	 * Turns Wi-Fi on or off and tells the devices, as the system would. Robolectric gives all
	 * activities one application context, so the devices share one Wi-Fi network.
	 */
	static void wifi(boolean on) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(
						on ? NetworkInfo.DetailedState.CONNECTED
								: NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true,
						on ? NetworkInfo.State.CONNECTED
								: NetworkInfo.State.DISCONNECTED));
		// The stub ChordManager registers for this action. Changing the shadow state without this
		// broadcast would not make any node go offline or come back.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Receivers run on the main looper. Draining it delivers the change, and the callbacks it
		// posts, before wifi() returns.
		idle();
	}

	/**
	 * Makes this device the activity that the static ActivityForUnity.context names, as it always
	 * is on a phone, where it is the only one. Chord is started for that context.
	 */
	static ActivityForUnity front(ActivityForUnity device) {
		// Later front() calls move the static context, so every helper calls front() right after
		// device() and before that device's setup calls.
		ActivityForUnity.context = device;
		return device;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A server that created group g1 (theme 1) for "amy", version 1, on the given bunny. */
	ActivityForUnity server(int bunny) {
		ActivityForUnity server = front(device());
		// The argument is the user name, the group name and the difficulty, joined by commas.
		// LobbyTest expects receiveTheDifficulty(easy) to follow from it.
		server.setTheUserNameAndGroupName("amy,g1,easy");
		server.setMyVersion(1f);
		server.setTheTheme(1);
		server.setTheBunny(bunny);
		idle();
		return server;
	}

	/** A device that browsed, passed the version check of the first group and picks a bunny. */
	ActivityForUnity chooser(String name, float version) {
		ActivityForUnity client = front(device());
		client.setTheUserNameAndJoinWithOtherGroups(name);
		client.setMyVersion(version);
		// The idle between the two steps lets the browse results arrive, so that index 0 names a
		// group that has already been found.
		idle();
		client.setTheJoinedGroupIndex(0);
		idle();
		return client;
	}

	/** A client that joined the first group with this bunny. */
	ActivityForUnity client(String name, int bunny) {
		ActivityForUnity client = chooser(name, 1f);
		client.setTheBunny(bunny);
		idle();
		return client;
	}

	/** Server amy and these clients in play, on bunnies 0, 1, 2 and on. */
	List<ActivityForUnity> game(String... clients) {
		List<ActivityForUnity> players = new ArrayList<ActivityForUnity>();
		players.add(server(0));
		// players.size() is read before the add, so it gives the next bunny index: the server
		// takes 0 and the clients take 1, 2 and on, in order.
		for (String name : clients)
			players.add(client(name, players.size()));
		players.get(0).setTheGameToStart();
		idle();
		return players;
	}

	/** How many times Unity got this call, as "method(arg)". */
	static int unity(String call) {
		// The call must match exactly, argument included, for example "goToTheBunnySelection()".
		return Collections.frequency(UnityPlayer.messages, "JavaUnityConnector."
				+ call);
	}

	/** The argument of the latest call to this Unity method. */
	static String last(String method) {
		String arg = null;
		String prefix = "JavaUnityConnector." + method + "(";
		// A later match overwrites an earlier one, so the newest message wins. Cutting off the
		// prefix and the final ')' turns "JavaUnityConnector.receiveTheGroupNameList(g1:1/10:1)"
		// into "g1:1/10:1". The result is null if the method was never called.
		for (String message : UnityPlayer.messages)
			if (message.startsWith(prefix))
				arg = message.substring(prefix.length(), message.length() - 1);
		return arg;
	}

	/** The messages of the alerts shown so far, oldest first. */
	static List<String> alerts() {
		List<String> messages = new ArrayList<String>();
		// String.valueOf turns a missing message into the text "null" instead of throwing.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog)
				messages.add(String.valueOf(shadowOf((AlertDialog) dialog)
						.getMessage()));
		return messages;
	}
}
