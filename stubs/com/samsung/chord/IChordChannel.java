// Replaces Samsung's Chord SDK, which can't be had here (see ChordManager): one node's handle on
// a channel that it joined.
package com.samsung.chord;

import java.util.List;

public interface IChordChannel {

	String getName();

	/** Delivers the payload to one other node; false when that node is not in the channel. */
	boolean sendData(String toNode, String payloadType, byte[][] payload);

	/** Delivers the payload to every other node in the channel. */
	boolean sendDataToAll(String payloadType, byte[][] payload);

	/** The other nodes in the channel. */
	List<String> getJoinedNodeList();
}
