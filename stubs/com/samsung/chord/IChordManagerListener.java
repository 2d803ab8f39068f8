// Replaces Samsung's Chord SDK, which can't be had here (see ChordManager): what a manager tells
// the app that started it.
package com.samsung.chord;

public interface IChordManagerListener {

	void onStarted(String nodeName, int reason);

	void onNetworkDisconnected();

	void onError(int error);
}
