// Replaces Samsung's Chord SDK, which can't be had here (see ChordManager): what a channel tells
// a node that joined it. The replacement sends no files, so only the node and data callbacks are
// ever called.
package com.samsung.chord;

public interface IChordChannelListener {

	void onNodeJoined(String fromNode, String fromChannel);

	void onNodeLeft(String fromNode, String fromChannel);

	void onDataReceived(String fromNode, String fromChannel,
			String payloadType, byte[][] payload);

	void onFileWillReceive(String fromNode, String fromChannel,
			String fileName, String hash, String fileType, String exchangeId,
			long fileSize);

	void onFileChunkReceived(String fromNode, String fromChannel,
			String fileName, String hash, String fileType, String exchangeId,
			long fileSize, long offset);

	void onFileReceived(String fromNode, String fromChannel, String fileName,
			String hash, String fileType, String exchangeId, long fileSize,
			String tmpFilePath);

	void onFileChunkSent(String toNode, String toChannel, String fileName,
			String hash, String fileType, String exchangeId, long fileSize,
			long offset, long chunkSize);

	void onFileSent(String toNode, String toChannel, String fileName,
			String hash, String fileType, String exchangeId);

	void onFileFailed(String node, String channel, String fileName,
			String hash, String exchangeId, int reason);
}
