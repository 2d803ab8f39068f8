// Stand-in for the Unity engine's player, which is not rebuilt here. UnitySendMessage would call
// a method of a script object in the running scene; here each message is printed and kept, so
// that tests can read what Unity would have been told.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records messages in a list Unity's class lacks, and calls no script method.
 */
public class UnityPlayer {

	/** Every message sent so far, as "gameObject.method(arg)", in order. */
	public static final List<String> messages = Collections
			.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String gameObject, String method,
			String arg) {
		String message = gameObject + "." + method + "(" + arg + ")";
		System.out.println("Unity <- " + message);
		messages.add(message);
	}
}
