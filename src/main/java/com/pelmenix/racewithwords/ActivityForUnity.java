/*
 * Connects the Unity game to a Chord peer-to-peer channel for a multiplayer race, with this device
 * acting either as the group host (isCreateGroup true) or as a joining client. Unity calls the
 * public setters. They change CHORD_MODE through resetMode and send short text messages with
 * sendTheData, while ichordChannelListener decodes incoming messages according to CHORD_MODE and
 * forwards results to the Unity object JavaUnityConnector. The host keeps the joined clients and
 * builds the ordered final player list, with the host at index 0, and relays the start, ready and
 * result messages. UI work goes through the handler, whose message codes pick a toast, the loading
 * spinner or an alert. The isDataSending and isDataReceiving flags make leaveTheChannel and
 * stopTheChord wait before tearing Chord down.
 */
package com.pelmenix.racewithwords;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.samsung.chord.ChordManager;
import com.samsung.chord.IChordChannel;
import com.samsung.chord.IChordChannelListener;
import com.samsung.chord.IChordManagerListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds all session state in plain fields with no locking; Chord events, handler messages and the
 * watchdog's posted Runnable all run on the main looper, because
 * initializeTheChordAndCreateChannel sets it as Chord's event looper.
 */
public class ActivityForUnity extends UnityPlayerActivity {

	/**
	 * Tag put on every payload by sendTheData and sendDataToAll; onDataReceived drops any payload
	 * whose type is different, so only messages built by this same code get decoded.
	 */
	private static final String CHORD_NEXTWAVE_API_MESSAGE_TYPE = "CHORD_NEXTWAVE_API_MESSAGE_TYPE";

	// mode constants
	public static final int MAIN_MENU = 0;
	public static final int CREATE_OR_JOIN_MENU = 1;
	public static final int SERVER_WAITING_FOR_CLIENTS = 2;
	public static final int CLIENTS_WAITING_FOR_SERVERS = 3;
	public static final int BUNNY_SELECTION = 4;
	public static final int SHOW_FINAL_PLYERS_LIST = 5;
	public static final int GAME_PLAY = 6;
	/**
	 * resetMode has no case for this value, so setTheGameAsCompleted only stores it in CHORD_MODE;
	 * showToast then shows no toast at all.
	 */
	public static final int GAME_COMPLETED = 7;

	// data message constants
	public static final String ARE_U_SERVER = "ARE_U_SERVER";
	/**
	 * Messages are plain text. A constant ending in ':' or '=' is followed by fields split on that
	 * same character, and the receiver reads from index 1 onward; for example, the host answers
	 * discovery with YES:<group>:<player count>:<theme index>. Constants without a trailing
	 * separator are compared whole with equals.
	 */
	public static final String YES = "YES:";
	public static final String NO = "NO";
	public static final String CHECK_VERSION = "CHECK_VERSION:";
	public static final String SAME_VERSION = "SAME_VERSION:";
	public static final String LOWER_VERSION = "LOWER_VERSION:";
	public static final String HIGHER_VERSION = "HIGHER_VERSION:";
	/**
	 * Sent by a client as JOINED:<name>:<host node>:<bunny index>; the host reads the name from
	 * field 1 and the bunny index from field 3.
	 */
	public static final String JOINED = "JOINED:";
	public static final String CAN_JOIN = "CAN_JOIN";
	public static final String CAN_NOT_JOIN = "CAN_NOT_JOIN";
	/**
	 * CAN_SET_THIS_BUNNY:<index> asks the host whether a bunny is free; the answer is CAN,
	 * ALREADY_SELECTED:<text> or CAN_NOT_JOIN.
	 */
	public static final String CAN_SET_THIS_BUNNY = "CAN_SET_THIS_BUNNY:";
	public static final String CAN = "CAN";
	public static final String ALREADY_SELECTED = "ALREADY_SELECTED:";
	public static final String DONT_SHOW_ME = "DONT_SHOW_ME";
	public static final String DIFFICULTY = "DIFFICULTY:";
	public static final String START_GAME = "START_GAME";
	/**
	 * PLAYER_INDEX and the three PLAYERS_LIST_ messages are sent together by the host to each
	 * client; the lists are comma-separated and share one order, with the host first.
	 */
	public static final String PLAYER_INDEX = "PLAYER_INDEX:";
	public static final String PLAYERS_LIST_NODES = "PLAYERS_LIST_NODES:";
	public static final String PLAYERS_LIST_NAMES = "PLAYERS_LIST_NAMES:";
	public static final String PLAYERS_LIST_BUNNY_INDEX = "PLAYERS_LIST_BUNNY_INDEX:";
	public static final String START_TO_MOVE = "START_TO_MOVE";
	public static final String DISCONNECTED = "disconnect";

	public static final String I_AM_READY = "I_AM_READY:";
	public static final String WORDSPEED_AND_DELAY = "WORDSPEED_AND_DELAY:";
	public static final String X_POSITION = "X_POSITION:";
	public static final String BUNNY_ANIMATION = "BUNNY_ANIMATION:";
	public static final String INITIAL_TEXT = "INITIAL_TEXT:";
	public static final String GAME_RESULT = "GAME_RESULT:";
	public static final String PERMANENT_DISCONNECT = "PERMANENT_DISCONNECT";
	public static final String CLOSE_THE_GROUPPLAY = "CLOSE_THE_GROUPPLAY";
	public static final String SHOW_THE_TOAST = "SHOW_THE_TOAST:";
	/**
	 * MY_RESULT and FINAL_RESULTS are split on '=' instead of ':', so the result text after them
	 * may itself contain colons.
	 */
	public static final String MY_RESULT = "MY_RESULT=";
	public static final String FINAL_RESULTS = "FINAL_RESULTS=";
	public static final String INITIAL_TIME = "INITIAL_TIME:";
	public static final String NO_GROUPS_FOUND = "NO_GROUPS_FOUND";
	static ActivityForUnity context;

	/**
	 * Decodes channel events according to CHORD_MODE; the same listener serves host and client, so
	 * several cases branch on isCreateGroup.
	 */
	private IChordChannelListener ichordChannelListener = new IChordChannelListener() {
		@Override
		public void onNodeJoined(final String fromNode, final String fromChannel) {
			// A node entering the channel while this client is browsing makes it broadcast
			// ARE_U_SERVER; each host in SERVER_WAITING_FOR_CLIENTS answers with YES, which fills
			// the group list.
			switch (CHORD_MODE) {
			case CLIENTS_WAITING_FOR_SERVERS:
				sendDataToAll(fromChannel, ARE_U_SERVER.getBytes());
				break;
			case GAME_PLAY:
				// Only the host readmits a returning player. The player must be in the final list,
				// must be marked as temporarily disconnected, and must not be in the permanent
				// list. A player that left before the start sits in both lists and so stays out.
				if (isCreateGroup && listFinalPlayersNodes != null) {
					int index = listFinalPlayersNodes.indexOf(fromNode);
					if (index > -1) {
						boolean canReconnect = false;
						if (listDisconnectedNodes != null
								&& listDisconnectedNodes.size() > 0
								&& listDisconnectedNodes.indexOf(fromNode) > -1
								&& listPermanentDisconnectedNodes
										.indexOf(fromNode) == -1) {
							canReconnect = true;
						}
						if (canReconnect) {
							toastMessage = listFinalPlayersName.get(index)
									+ " is reconnected!";
							handler.sendEmptyMessage(0);
							// The node is removed from listDisconnectedNodes before the loop, so
							// the loop's isDisconnectedNode check lets it through and it receives
							// its own 'You are reconnected!' message.
							listDisconnectedNodes.remove(fromNode);

							// Starts at 1 because index 0 of the final list is the host itself,
							// which already showed the toast locally.
							for (byte i = 1; i < listFinalPlayersNodes.size(); i++) {
								if (!isDisconnectedNode(listFinalPlayersNodes
										.get(i))) {

									if (i == index)
										sendTheData(
												getPackageName(),
												(SHOW_THE_TOAST + "You are reconnected!")
														.getBytes(),
												listFinalPlayersNodes.get(i));
									else
										sendTheData(getPackageName(),
												(SHOW_THE_TOAST + toastMessage)
														.getBytes(),
												listFinalPlayersNodes.get(i));
								}
							}
						}
					}
				}
				break;
			}
		}

		@Override
		public void onNodeLeft(final String fromNode, final String fromChannel) {
			// isServerDisconnected is set by showAlert when the session is ending; after that,
			// departures are ignored, so no second alert or list update follows.
			if (!isServerDisconnected) {
				System.out.println("onNodeLeft(), fromNode : " + fromNode
						+ ", fromChannel : " + fromChannel);
				switch (CHORD_MODE) {
				case SERVER_WAITING_FOR_CLIENTS:
					if (listClientsNode != null) {
						// The three client lists are parallel, so an entry is removed from all of
						// them at the same index; the host then rebuilds and resends the final
						// player list and resends its player count to browsing clients.
						for (byte i = 0; i < listClientsNode.size(); i++) {
							if (fromNode.equals(listClientsNode.get(i))) {
								listClientsNode.remove(i);
								listClientsName.remove(i);
								listClientsBunnyIndex.remove(i);
								sendTheCurrentPlayersListDetailsToAll();
								refreshTheNoofclientsToAll(fromChannel);
							}
						}
					}
					break;
				case CLIENTS_WAITING_FOR_SERVERS:
					if (listServersNode != null) {
						// Drops the vanished host from the four parallel group lists at one index
						// and pushes the shortened list to Unity.
						for (byte i = 0; i < listServersNode.size(); i++) {
							if (fromNode.equals(listServersNode.get(i))) {
								listServersNode.remove(i);
								listServersName.remove(i);
								listServersNoofClients.remove(i);
								listServersThemeIndex.remove(i);
								sendTheCurrentActiveServersDetailsFromClientToUnity();
								break;
							}
						}
					}
					break;
				case BUNNY_SELECTION:
				case SHOW_FINAL_PLYERS_LIST:
					// A client waiting for the race loses its session only when the host leaves;
					// other players leaving are not handled in these modes.
					if (!isCreateGroup && fromNode.equals(serverNode))
						showAlert(0);
					break;
				case GAME_PLAY:
					if (isCreateGroup) {
						if (listFinalPlayersNodes != null) {
							for (byte i = 0; i < listFinalPlayersNodes.size(); i++) {
								if (fromNode.equals(listFinalPlayersNodes
										.get(i))) {
									// A second leave from the same node is not counted again, so
									// the toast and the lists change only once per absence.
									if (listDisconnectedNodes.indexOf(fromNode) == -1) {
										toastMessage = listFinalPlayersName
												.get(i) + " was disconnected!";
										handler.sendEmptyMessage(0);
										System.out
												.println("=======successfully disconnected========");
										listDisconnectedNodes.add(fromNode);

										// A player dropping while the others still load is counted
										// toward the start and stays out; one dropping in the race
										// may come back through onNodeJoined.
										if (!isGameStarted
												&& listPermanentDisconnectedNodes
														.indexOf(fromNode) == -1) {
											System.out
													.println("=======successfully permanent disconnected========");
											listPermanentDisconnectedNodes
													.add(fromNode);
										}

										// Before the start, checkAndStartMove counts disconnected
										// nodes as ready, so a dropped player cannot stall the
										// start; after the start there is nothing to check.
										if (!isGameStarted)
											checkAndStartMove();

									}
									break;
								}
							}
						}
					} else {
						// On a client the host's departure ends the game through alert 0, while
						// any other player's departure only shows a toast.
						if (fromNode.equals(serverNode)) {
							showAlert(0);
						} else if (listFinalPlayersNodes != null) {
							int index = listFinalPlayersNodes.indexOf(fromNode);
							if (index > -1) {
								toastMessage = listFinalPlayersName.get(index)
										+ " was disconnected!";
								handler.sendEmptyMessage(0);
							}
						}
					}

					break;
				}
			}
		}

		@Override
		public void onDataReceived(final String fromNode,
				final String fromChannel, final String payloadType,
				final byte[][] payload) {
			System.out.println("onDataReceived()");
			if (payloadType.equals(CHORD_NEXTWAVE_API_MESSAGE_TYPE)) {
				// isDataReceiving stays true while the message is handled, which makes
				// leaveTheChannel and stopTheChord wait. Only the first payload chunk is read, and
				// any exception while parsing is swallowed so the flag is still cleared.
				isDataReceiving = true;
				try {
					String data = new String(payload[0]);
					System.out.println("Received data:" + data);
					System.out.println("================Mode================="
							+ CHORD_MODE);
					switch (CHORD_MODE) {
					case SERVER_WAITING_FOR_CLIENTS:
						// The player count in the reply includes the host. With two joined clients
						// a browsing client receives YES:<group>:3:<theme>; before any client has
						// joined the count is 1.
						if (data.equals(ARE_U_SERVER)) {
							if (listClientsNode != null)
								sendTheData(
										fromChannel,
										(YES
												+ userGroupName
												+ ":"
												+ (listClientsNode.size() + 1)
												+ ":" + themeIndex).getBytes(),
										fromNode);
							else
								sendTheData(fromChannel,
										(YES + userGroupName + ":" + 1 + ":" + themeIndex)
												.getBytes(), fromNode);

						} else if (data.startsWith(CHECK_VERSION)) {
							String tempData[] = data.split(":");
							// Compares the client's version as a float against myVersion. An older
							// client gets LOWER_VERSION, a newer one gets HIGHER_VERSION, and only
							// SAME_VERSION lets it go on to bunny selection.
							if (Float.valueOf(tempData[1]) < myVersion) {
								sendTheData(fromChannel,
										LOWER_VERSION.getBytes(), fromNode);
							} else if (Float.valueOf(tempData[1]) > myVersion) {
								sendTheData(fromChannel,
										HIGHER_VERSION.getBytes(), fromNode);
							} else
								sendTheData(fromChannel,
										SAME_VERSION.getBytes(), fromNode);
						} else if (data.startsWith(JOINED)) {
							boolean canJoin = false;
							// A client may join while no final list exists yet or while it holds
							// fewer than noOfAvailablePlayers names; with the default of 10, the
							// eleventh player counting the host gets CAN_NOT_JOIN.
							if (listFinalPlayersName != null
									&& listFinalPlayersName.size() < noOfAvailablePlayers) {
								canJoin = true;
							} else if (listFinalPlayersName == null) {
								canJoin = true;
							}
							if (canJoin) {
								System.out
										.println("=======================CAN_JOIN==============================");
								// DIFFICULTY goes out before CAN_JOIN. The client reads DIFFICULTY
								// only in BUNNY_SELECTION, and CAN_JOIN moves it on to
								// SHOW_FINAL_PLYERS_LIST, where a later DIFFICULTY would be
								// ignored.
								sendTheData(fromChannel,
										(DIFFICULTY + difficulty).getBytes(),
										fromNode);
								sendTheData(fromChannel, CAN_JOIN.getBytes(),
										fromNode);
								if (listClientsNode == null) {
									listClientsNode = new ArrayList<String>();
									listClientsName = new ArrayList<String>();
									listClientsBunnyIndex = new ArrayList<String>();
								}
								listClientsNode.add(fromNode);

								// Field 1 of JOINED holds the requested name. It is compared
								// lower-cased and trimmed against all joined clients and against
								// the host's userName; on a clash a counter is appended and the
								// check repeats. Example: with a client named Ann, a new client
								// asking for ANN is tested as ann, then as ann(1), and is stored
								// as ANN(1) if that is free, or as ANN(2) if ann(1) is taken too.
								String tempData[] = data.split(":");
								String tempClientName = tempData[1];
								String tempOriginalName = tempClientName;
								String tempName = tempData[1].toLowerCase()
										.trim();
								tempData[1] = tempData[1].toLowerCase().trim();
								byte n = 0;
								boolean isNameTaken;
								// append a counter until the name differs from every other player's
								do {
									isNameTaken = false;
									for (byte i = 0; i < listClientsName.size(); i++) {
										String otherName = listClientsName.get(i)
												.toLowerCase().trim();
										if (otherName.equals(tempData[1])) {
											isNameTaken = true;
											break;
										}
									}
									if (!isNameTaken) {
										if (userName.toLowerCase().trim()
												.equals(tempData[1])) {
											isNameTaken = true;
										}
									}
									if (isNameTaken) {
										n++;
										tempData[1] = tempName + "(" + n + ")";
										tempClientName = tempOriginalName + "("
												+ n + ")";
									}

								} while (isNameTaken);

								listClientsName.add(tempClientName);
								// The bunny index comes from field 3 and is added right after the
								// node and name, so all three sit at the same index.
								listClientsBunnyIndex.add(tempData[3]);

								System.out
										.println("ServerNode at the time of joined:======"
												+ serverNode);
								System.out
										.println("listClientsBunnyIndex at the time of joined:======"
												+ listClientsBunnyIndex);
								System.out
										.println("listClientsName======="
												+ listClientsName);
								// Every accepted join rebuilds and resends the final list, so a
								// client's PLAYER_INDEX can change as others join or leave.
								sendTheCurrentPlayersListDetailsToAll();
								refreshTheNoofclientsToAll(fromChannel);
							} else {
								sendTheData(fromChannel,
										CAN_NOT_JOIN.getBytes(), fromNode);
							}
						} else if (data.startsWith(CAN_SET_THIS_BUNNY)) {
							// The request is refused once the final list exists and already holds
							// noOfAvailablePlayers names or more.
							if (listFinalPlayersName != null
									&& (listFinalPlayersName == null || listFinalPlayersName
											.size() >= noOfAvailablePlayers)) {
								System.out
										.println("rowan==========CAN_NOT_JOIN at the time of CAN_SET_THIS_BUNNY?====================");
								sendTheData(fromChannel,
										CAN_NOT_JOIN.getBytes(), fromNode);
							} else {
								String tempData[] = data.split(":");
								System.out
										.println("CAN_SET_THIS_BUNNY bunnyIndex====================="
												+ tempData[1]);
								System.out
										.println("CAN_SET_THIS_BUNNY server bunnyIndex:"
												+ bunnyIndex);
								// The host's own bunny is a byte, so it is turned into its decimal
								// string to compare with the text index sent by the client.
								if (String.valueOf(bunnyIndex).equals(
										tempData[1])) {
									System.out
											.println("======================ALREADY_SELECTED BY SERVER=====================");
									String message = "Sorry, this bunny was already selected by "
											+ userName;
									sendTheData(fromChannel,
											(ALREADY_SELECTED + message)
													.getBytes(), fromNode);
								} else {
									// With no client bunnies recorded, any bunny other than the
									// host's is free. Otherwise the index is looked up among the
									// clients' bunnies. The final lists are parallel, so the
									// bunny's position in listFinalPlayersBunnyIndex gives the
									// owner's name for the refusal text.
									if (listClientsBunnyIndex == null
											|| (listClientsBunnyIndex != null && listClientsBunnyIndex
													.size() == 0)) {
										System.out
												.println("======================CAN=====================");
										sendTheData(fromChannel,
												CAN.getBytes(), fromNode);
									} else if (listFinalPlayersName != null
											&& listFinalPlayersName.size() < noOfAvailablePlayers) {
										if (listClientsBunnyIndex
												.indexOf(tempData[1]) != -1
												|| String.valueOf(bunnyIndex)
														.equals(tempData[1])) {
											System.out
													.println("======================ALREADY_SELECTED=====================");
											String message = "Sorry, this bunny was already selected by "
													+ listFinalPlayersName
															.get(listFinalPlayersBunnyIndex
																	.indexOf(tempData[1]));
											sendTheData(
													fromChannel,
													(ALREADY_SELECTED + message)
															.getBytes(),
													fromNode);
										} else {
											System.out
													.println("======================CAN=====================");
											sendTheData(fromChannel,
													CAN.getBytes(), fromNode);
										}
									} else {
										System.out
												.println("=================CAN_NOT_JOIN at the time of CAN_SET_THIS_BUNNY?====================");
										sendTheData(fromChannel,
												CAN_NOT_JOIN.getBytes(),
												fromNode);
									}
								}
							}

						}

						break;
					case CLIENTS_WAITING_FOR_SERVERS:
						// Each YES reply is a host describing its group. A node already listed
						// under the same group name only gets its player count updated, or is
						// dropped once the count reaches noOfAvailablePlayers. A new group is
						// listed only while it has room, and the result goes to Unity after every
						// reply.
						if (data.startsWith(YES)) {
							if (listServersNode == null) {
								listServersNode = new ArrayList<String>();
								listServersName = new ArrayList<String>();
								listServersNoofClients = new ArrayList<String>();
								listServersThemeIndex = new ArrayList<String>();
							}
							String tempData[] = data.split(":");
							String tempServerGroupName = tempData[1];
							byte i = 0;
							boolean isNewGroup = true;

							if (listServersNode != null) {

								for (i = 0; i < listServersNode.size(); i++) {
									if (listServersNode.get(i)
											.equals(fromNode)
											&& tempServerGroupName
													.equals(listServersName
															.get(i))) {
										isNewGroup = false;
										break;
									}
								}

							}
							if (isNewGroup) {
								// Field 2 is the host's player count: YES:<group>:4:<theme> lists
								// a new group, while a count of 10 keeps it out with the default
								// cap of 10.
								if (Byte.parseByte(tempData[2]) < noOfAvailablePlayers) {
									listServersNode.add(fromNode);
									listServersName.add(tempServerGroupName);
									// userGroupName follows the most recently listed group here;
									// setTheJoinedGroupIndex sets it again from the group the
									// player actually picks.
									userGroupName = tempServerGroupName;
									listServersNoofClients.add(tempData[2]);
									listServersThemeIndex.add(tempData[3]);
								}

							} else {
								// i still holds the index where the loop broke on the matching
								// entry.
								if (Byte.parseByte(tempData[2]) < noOfAvailablePlayers)
									listServersNoofClients.set(i, tempData[2]);
								else {
									listServersNoofClients.remove(i);
									listServersNode.remove(i);
									listServersName.remove(i);
									listServersThemeIndex.remove(i);
								}
							}

							System.out
									.println("Total listServersName================:"
											+ listServersName);

							sendTheCurrentActiveServersDetailsFromClientToUnity();
						} else if (data.equals(CAN_NOT_JOIN)) {
							// goToFinalPlayersList turns CAN_NOT_JOIN into handler message 8,
							// which shows the group-full alert.
							goToFinalPlayersList(CAN_NOT_JOIN);
						} else if (data.equals(DONT_SHOW_ME)) {
							// DONT_SHOW_ME comes from a host that started its race without this
							// client, so its group leaves the browsing list.
							int index = listServersNode.indexOf(fromNode);
							if (index > -1) {
								listServersNoofClients.remove(index);
								listServersNode.remove(index);
								listServersName.remove(index);
								if (listServersThemeIndex != null
										&& index < listServersThemeIndex.size())
									listServersThemeIndex.remove(index);
								sendTheCurrentActiveServersDetailsFromClientToUnity();
							}
						} else if (data.startsWith(LOWER_VERSION)) {
							// Message 6 shows the alert saying the group runs a higher version,
							// matching the host's reply that this client's version is lower;
							// message 7 covers the opposite case.
							handler.sendEmptyMessage(6);
						} else if (data.startsWith(HIGHER_VERSION)) {
							handler.sendEmptyMessage(7);

						} else if (data.startsWith(SAME_VERSION)) {
							// A matching version moves this client to bunny selection and tells
							// Unity to open that screen.
							resetMode(BUNNY_SELECTION);
						}
						break;
					case BUNNY_SELECTION:
						// Client side of joining: setTheBunny sends CAN_SET_THIS_BUNNY, and a CAN
						// reply is answered with JOINED. The host then sends DIFFICULTY and
						// CAN_JOIN, and CAN_JOIN moves the client on to the final player list.
						if (!isCreateGroup) {
							if (data.startsWith(ALREADY_SELECTED)) {
								goToFinalPlayersList(data);
							} else if (data.equals(CAN)) {
								System.out
										.println("====================Recived from server jni Can set this bunny===================");
								System.out
										.println("So SendTheData (JOINED+userName:serverNode:bunnyIndex) to server Jni===================JOINED:"
												+ userName
												+ ":"
												+ serverNode
												+ ":" + bunnyIndex);
								sendTheData(getPackageName(), (JOINED
										+ userName + ":" + serverNode + ":" + bunnyIndex)
										.getBytes(), serverNode);
							} else if (data.startsWith(DIFFICULTY)) {
								String tempData[] = data.split(":");
								sendTheDifficultyToUnity(tempData[1]);
							} else if (data.equals(CAN_JOIN)) {
								goToFinalPlayersList(CAN_JOIN);
							} else if (data.equals(CAN_NOT_JOIN)) {
								goToFinalPlayersList(CAN_NOT_JOIN);
							} else if (data.equals(DONT_SHOW_ME)) {
								int index = listServersNode.indexOf(fromNode);
								if (index > -1) {
									showAlert(2);
									// Cleared here because leaveTheChannel and stopTheChord wait
									// while this flag is set, and they run on this same thread, so
									// their wait would otherwise not end.
									isDataReceiving = false;
									leaveTheChannel();
									stopTheChord();
									CHORD_MODE = MAIN_MENU;
								}
							}
						}
						break;
					case SHOW_FINAL_PLYERS_LIST:
						// START_GAME is sent by setTheGameToStart on the host; the client then
						// resets its disconnect lists and tells Unity to load the race.
						if (data.equals(START_GAME))
							resetMode(GAME_PLAY);
						else if (data.startsWith(PLAYER_INDEX)) {
							String tempData[] = data.split(":");
							// playerIndex is this device's position in the final list; the
							// broadcast setters skip that index so a player does not message
							// itself.
							playerIndex = Byte.parseByte(tempData[1]);
							System.out
									.println("SHOW_FINAL_PLYERS_LIST sendThePlayerIndexToUnity============"
											+ tempData[1]);
							sendThePlayerIndexToUnity(tempData[1]);
						} else if (data.startsWith(PLAYERS_LIST_NODES)) {
							byte i;
							if (listFinalPlayersNodes != null) {
								for (i = 0; i < listFinalPlayersNodes.size(); i++) {
									listFinalPlayersNodes.remove(i);
								}
								listFinalPlayersNodes = null;
								listFinalPlayersNodes = new ArrayList<String>();
							} else {
								listFinalPlayersNodes = new ArrayList<String>();
							}

							// Everything after the first colon is the comma-separated list, in the
							// same host-first order as the other two lists.
							data = data.substring(data.indexOf(":") + 1,
									data.length());
							String tempData[] = data.split(",");

							for (i = 0; i < tempData.length; i++) {
								listFinalPlayersNodes.add(tempData[i]);
							}

						} else if (data.startsWith(PLAYERS_LIST_NAMES)) {
							byte i;
							if (listFinalPlayersName != null) {
								for (i = 0; i < listFinalPlayersName.size(); i++) {
									listFinalPlayersName.remove(i);
								}
								listFinalPlayersName = null;
								listFinalPlayersName = new ArrayList<String>();
							} else {
								listFinalPlayersName = new ArrayList<String>();
							}

							data = data.substring(data.indexOf(":") + 1,
									data.length());
							String tempData[] = data.split(",");

							for (i = 0; i < tempData.length; i++) {
								listFinalPlayersName.add(tempData[i]);
							}
							// Unity receives the comma-joined names as they arrived; the bunny
							// list below is passed on the same way.
							sendTheCurrentJoinedPlayersListNamesToUnity(data);
						} else if (data.startsWith(PLAYERS_LIST_BUNNY_INDEX)) {
							byte i;
							if (listFinalPlayersBunnyIndex != null) {
								for (i = 0; i < listFinalPlayersBunnyIndex
										.size(); i++) {
									listFinalPlayersBunnyIndex.remove(i);
								}

								listFinalPlayersBunnyIndex
										.removeAll(listFinalPlayersBunnyIndex);
								listFinalPlayersBunnyIndex = null;
								listFinalPlayersBunnyIndex = new ArrayList<String>();
							} else {
								listFinalPlayersBunnyIndex = new ArrayList<String>();
							}

							data = data.substring(data.indexOf(":") + 1,
									data.length());
							String tempData[] = data.split(",");

							for (i = 0; i < tempData.length; i++) {
								listFinalPlayersBunnyIndex.add(tempData[i]);
							}

							sendTheCurrentJoinedPlayersListBunnyIndexToUnity(data);
						}
						break;
					case GAME_PLAY:
						System.out.println("fromNode=======================:"
								+ fromNode);

						// During play, only messages from a final-list member or from the host are
						// acted on; a node that joined the channel later is ignored.
						boolean canReceive = false;
						for (byte i = 0; i < listFinalPlayersNodes.size(); i++) {
							if (listFinalPlayersNodes.get(i).equals(fromNode)) {
								canReceive = true;
								break;
							}
						}
						if (fromNode.equals(serverNode)) {
							canReceive = true;
						}
						if (canReceive) {
							// START_TO_MOVE also sets isGameStarted through
							// sendTheBunnyCanMoveToUnity, which changes how later leaves and
							// I_AM_READY messages are handled.
							if (data.equals(START_TO_MOVE)) {
								sendTheBunnyCanMoveToUnity();
							} else if (data.startsWith(WORDSPEED_AND_DELAY)) {
								String tempData[] = data.split(":");
								sendTheWordSpeedAndDelay(tempData[1]);
							} else if (data.startsWith(X_POSITION)) {
								String tempData[] = data.split(":");
								sendTheXpositionToUnity(tempData[1]);
							} else if (data.startsWith(BUNNY_ANIMATION)) {
								String tempData[] = data.split(":");
								sendTheBunnyAnimationToUnity(tempData[1]);
							} else if (data.startsWith(INITIAL_TEXT)) {
								String tempData[] = data.split(":");
								sendTheInitialTextToUnity(tempData[1]);
							} else if (data.startsWith(MY_RESULT)) {
								// Only the host receives MY_RESULT; storeTheResult appends it and
								// sends the whole list back out.
								String tempData[] = data.split("=");
								System.out.println("tempData[1]=========="
										+ tempData[1]);
								storeTheResult(tempData[1]);
							} else if (data.startsWith(FINAL_RESULTS)) {
								String tempData[] = data.split("=");
								sendTheFinalResultListToUnity(tempData[1]);
							} else if (data.equals(PERMANENT_DISCONNECT)) {
								// A player that quits sends PERMANENT_DISCONNECT, so onNodeJoined
								// will not readmit it if it shows up again.
								listPermanentDisconnectedNodes.add(fromNode);
							} else if (data.startsWith(SHOW_THE_TOAST)) {
								String tempData[] = data.split(":");
								toastMessage = tempData[1];
								handler.sendEmptyMessage(0);
							} else if (data.startsWith(INITIAL_TIME)) {

								// The first start time wins. It is taken only while startTime is
								// 0, which resetMode sets when a host or client session begins.
								if (startTime == 0) {
									String tempData[] = data.split(":");
									startTime = Long.valueOf(tempData[1]);
								}
							} else if (data.equals(I_AM_READY)) {
								// Before the race starts, the host counts the sender as ready. A
								// ready message after the start is answered with
								// CLOSE_THE_GROUPPLAY, which makes that player leave through
								// handler message 4.
								if (!isGameStarted) {
									setThePlayerAsReady();
								} else {
									sendTheData(getPackageName(),
											CLOSE_THE_GROUPPLAY.getBytes(),
											fromNode);
								}
							} else if (data.equals(CLOSE_THE_GROUPPLAY)) {
								handler.sendEmptyMessage(4);
							}
						}
						break;
					}
					// GAME_RESULT is checked after the switch, so it is shown as a toast in any
					// mode; the text after the first colon is used whole, colons included.
					if (data.startsWith(GAME_RESULT)) {
						data = data.substring(data.indexOf(":") + 1,
								data.length());
						toastMessage = data;
						handler.sendEmptyMessage(0);
					}
				} catch (Exception ex) {
				}
				isDataReceiving = false;
			}
		}

		// Incoming and outgoing file events are ignored; these callbacks are empty.
		@Override
		public void onFileWillReceive(final String fromNode,
				final String fromChannel, final String fileName,
				final String hash, final String fileType,
				final String exchangeId, final long fileSize) {
		}

		@Override
		public void onFileChunkReceived(final String fromNode,
				final String fromChannel, final String fileName,
				final String hash, final String fileType,
				final String exchangeId, final long fileSize, final long offset) {
		}

		@Override
		public void onFileReceived(final String fromNode,
				final String fromChannel, final String fileName,
				final String hash, final String fileType,
				final String exchangeId, final long fileSize,
				final String tmpFilePath) {
		}

		@Override
		public void onFileChunkSent(final String toNode, final String toChannel,
				final String fileName, final String hash,
				final String fileType, final String exchangeId,
				final long fileSize, final long offset, final long chunkSize) {
		}

		@Override
		public void onFileSent(final String toNode, final String toChannel,
				final String fileName, final String hash,
				final String fileType, final String exchangeId) {
		}

		@Override
		public void onFileFailed(final String node, final String channel,
				final String fileName, final String hash,
				final String exchangeId, final int reason) {
		}
	};
	/**
	 * Loading spinner; created by handler message 1, then dismissed and cleared by message 2.
	 */
	ProgressDialog dialog;
	/**
	 * True while onDataReceived handles a message; together with isDataSending it makes
	 * leaveTheChannel and stopTheChord wait.
	 */
	boolean isDataReceiving;
	/**
	 * Set when the race begins moving, through checkAndStartMove or START_TO_MOVE. Before that, a
	 * player that leaves is marked permanent and I_AM_READY is counted; after it, leaves are
	 * temporary and late I_AM_READY senders are sent away.
	 */
	public boolean isGameStarted;
	/**
	 * Current phase, one of the mode constants. resetMode sets it last, after its case has run,
	 * and several paths set MAIN_MENU directly.
	 */
	public int CHORD_MODE;
	/**
	 * Third field given to setTheUserNameAndGroupName on the host; clients get it through
	 * DIFFICULTY and pass it to Unity without storing it here.
	 */
	public String difficulty;
	/**
	 * Host only: nodes, bunny indexes and names of joined clients, excluding the host. The lists
	 * are kept parallel, so one index describes one client, in join order.
	 */
	List<String> listClientsNode;
	List<String> listClientsBunnyIndex;
	List<String> listClientsName;
	/**
	 * Client only: groups found while browsing, kept as four parallel lists of host node, group
	 * name, player count and theme index, in the order Unity shows them.
	 */
	List<String> listServersNode;
	List<String> listServersName;
	List<String> listServersNoofClients;
	List<String> listServersThemeIndex;
	/**
	 * listDisconnectedNodes holds players currently gone during play.
	 * listPermanentDisconnectedNodes holds every player that sent PERMANENT_DISCONNECT or left
	 * before the race began.
	 * Both are recreated when GAME_PLAY starts.
	 */
	List<String> listDisconnectedNodes;
	List<String> listPermanentDisconnectedNodes;
	/**
	 * Host only: results in arrival order, joined with '$' for Unity and the clients; set to null
	 * when GAME_PLAY begins.
	 */
	ArrayList<String> listFinalResults;

	/**
	 * Final players in race order: index 0 is the host, followed by the clients in join order. The
	 * host builds these in sendTheCurrentPlayersListDetailsToAll, and clients copy them from
	 * PLAYERS_LIST_ messages.
	 */
	List<String> listFinalPlayersNodes;
	List<String> listFinalPlayersName;
	List<String> listFinalPlayersBunnyIndex;

	/**
	 * Text for the next toast, also used as the message of alert 5; it must be set before handler
	 * message 0 is sent.
	 */
	String toastMessage = "";
	/**
	 * Theme chosen by the host, sent to browsing clients as the last YES field.
	 */
	byte themeIndex;
	/**
	 * This device's bunny; the host compares clients' requests against it.
	 */
	byte bunnyIndex;
	/**
	 * Compared as a float with the peer's value in the CHECK_VERSION exchange.
	 */
	float myVersion;

	/**
	 * Role switch: true after setTheUserNameAndGroupName makes this device the host, false after
	 * setTheUserNameAndJoinWithOtherGroups.
	 */
	boolean isCreateGroup;
	IChordChannel iChordChannel;

	/**
	 * Chord's temporary directory on external storage, computed once when the class loads.
	 */
	public static final String chordFilePath = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/Chord";
	ChordManager chordManager;
	int interfaceType;
	/**
	 * Node name of the host. On the host it comes from onStarted, and on a client from the group
	 * it picked; clients address every message meant for the host to it.
	 */
	private String serverNode;
	public String userName;
	public String userGroupName;

	/**
	 * Wi-Fi name captured when Chord starts; a different value after reconnecting means the device
	 * moved to another network.
	 */
	String subNetTypeName = "";
	Handler handler;
	/**
	 * Own index in the final list: 0 on the host, the PLAYER_INDEX value on a client.
	 */
	byte playerIndex;
	/**
	 * Shared race start time, 0 until set; see setTheInitialTime and INITIAL_TIME.
	 */
	long startTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		try {
			// The handler is created in onCreate on the main thread, so UI work requested from
			// Chord callbacks or other threads runs there. Message 0 shows a toast, 1 and 2 show
			// and dismiss the spinner, 3 to 7 show the alert of the same number, and 8 shows alert
			// 1.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					try {
						switch (msg.what) {
						case 0:
							showToast();
							break;
						case 1:
							if (dialog == null)
								dialog = new ProgressDialog(context);
							dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							dialog.setMessage(loadingText);
							dialog.setCancelable(false);
							dialog.show();
							break;
						case 2:
							try {
								// Dismiss failures, such as there being no dialog, are swallowed
								// so the field is still cleared.
								dialog.dismiss();
							} catch (Exception ex) {
							}
							dialog = null;
							break;
						case 3:
							showAlert(3);
							break;
						case 4:
							showAlert(4);
							break;
						case 5:
							showAlert(5);
							break;
						case 6:
							showAlert(6);
							break;
						case 7:
							showAlert(7);
							break;
						case 8:
							System.out.println("handler 8=============");
							showAlert(1);
							break;
						}
					} catch (Exception ex) {
					}
				}
			};
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Lets outside callers show a toast; the text is stored and the handler shows it on the main
	 * thread.
	 */
	public void showTheToast(String toastMsg) {
		toastMessage = toastMsg;
		handler.sendEmptyMessage(0);
	}

	/**
	 * In BUNNY_SELECTION the toast is centred, in GAME_COMPLETED no toast is shown, and otherwise
	 * the default position is used.
	 */
	private void showToast() {
		System.out.println("CHORD_MODE =============" + CHORD_MODE);
		if (CHORD_MODE == BUNNY_SELECTION) {
			Toast toast = Toast.makeText(context, toastMessage,
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else if (CHORD_MODE != GAME_COMPLETED)
			Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();

	}

	String loadingText = "Please wait while loading...";

	public void showTheLoading(String message) {
		// The old spinner is dismissed and dropped, so case 1 builds a new dialog carrying the new
		// text and hideTheLoading closes the one that shows.
		if (dialog != null)
			dialog.dismiss();
		dialog = null;
		loadingText = message;
		handler.sendEmptyMessage(1);
	}

	/**
	 * Dismisses through the handler, so it runs after any show request already queued there.
	 */
	public void hideTheLoading() {
		handler.sendEmptyMessage(2);

	}

	/**
	 * Enters a phase. Each case does the setup for that phase, and CHORD_MODE changes only at the
	 * end, so methods called from a case still see the previous mode.
	 */
	private void resetMode(int mode) {
		switch (mode) {
		case MAIN_MENU:
			leaveTheChannel();
			stopTheChord();
			sendGotoMainMenuToUnity();
			isGameStarted = false;
			break;
		// Starting as host restarts Chord on the package-named channel and drops the previous
		// session's clients, final players, start time and browsing lists.
		case SERVER_WAITING_FOR_CLIENTS:
			isServerDisconnected = false;
			System.out
					.println("*************************SERVER_WAITING_FOR_CLIENTS*******************");
			initializeTheChordAndCreateChannel(getPackageName());
			playerIndex = 0;
			startTime = 0;
			listClientsNode = null;
			listClientsName = null;
			listClientsBunnyIndex = null;
			listFinalPlayersNodes = null;
			listFinalPlayersName = null;
			listFinalPlayersBunnyIndex = null;
			listServersName = null;
			listServersNoofClients = null;
			isGameStarted = false;
			break;
		// Starting as a client restarts Chord and drops the found groups before new YES replies
		// arrive.
		case CLIENTS_WAITING_FOR_SERVERS:
			isServerDisconnected = false;
			System.out
					.println("************************CLIENTS_WAITING_FOR_SERVERS********************");
			initializeTheChordAndCreateChannel(getPackageName());
			listServersNode = null;
			listServersName = null;
			listServersNoofClients = null;
			isGameStarted = false;
			startTime = 0;
			break;
		case BUNNY_SELECTION:
			gotoTheBunnySelectionToUnity();
			break;
		case SHOW_FINAL_PLYERS_LIST:
			// Only the host sends the player list here; a client receives it from the host.
			if (isCreateGroup) {
				sendTheCurrentPlayersListDetailsToAll();
			}
			isGameStarted = false;
			break;
		// Fresh disconnect lists start the race with nobody marked absent, and listFinalResults is
		// set to null so storeTheResult begins a new list.
		case GAME_PLAY:
			System.out
					.println("***************************GAME_PLAY*********************************");

			byte i;
			if (listDisconnectedNodes != null) {
				for (i = 0; i < listDisconnectedNodes.size(); i++) {
					listDisconnectedNodes.remove(i);
				}
			}
			listDisconnectedNodes = null;
			if (listPermanentDisconnectedNodes != null) {
				for (i = 0; i < listPermanentDisconnectedNodes.size(); i++) {
					listPermanentDisconnectedNodes.remove(i);
				}
			}
			listPermanentDisconnectedNodes = null;
			if (listFinalResults != null) {
				for (i = 0; i < listFinalResults.size(); i++) {
					listFinalResults.remove(i);
				}
			}
			listFinalResults = null;

			listDisconnectedNodes = new ArrayList<String>();
			listPermanentDisconnectedNodes = new ArrayList<String>();
			sendTheGameToStartToUnity();
			break;
		}
		CHORD_MODE = mode;
	}

	@SuppressLint("NewApi")
	public int getTheOsApiLevel() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Host only. Rebuilds the final lists with the host first and the clients in join order,
	 * builds matching comma-joined strings, and gives them to the local Unity; it then sends each
	 * client its index and the three lists. Example: host Bob with bunny 2 and clients Ann (bunny
	 * 0) and Cy (bunny 4) gives names Bob,Ann,Cy and bunnies 2,0,4, so Ann receives PLAYER_INDEX:1
	 * and Cy receives PLAYER_INDEX:2.
	 */
	private void sendTheCurrentPlayersListDetailsToAll() {

		System.out.println("sendTheCurrentPlayersListDetailsToAll 000000000");
		if (isCreateGroup) {
			System.out.println("sendTheCurrentPlayersListDetailsToAll 1111111");

			if (listFinalPlayersNodes != null) {
				for (byte i = 0; i < listFinalPlayersNodes.size(); i++) {
					listFinalPlayersNodes.remove(i);
				}
				listFinalPlayersNodes = null;
				listFinalPlayersNodes = new ArrayList<String>();
			} else {
				listFinalPlayersNodes = new ArrayList<String>();
			}

			if (listFinalPlayersName != null) {
				for (byte i = 0; i < listFinalPlayersName.size(); i++) {
					listFinalPlayersName.remove(i);
				}
				listFinalPlayersName = null;
				listFinalPlayersName = new ArrayList<String>();
			} else {
				listFinalPlayersName = new ArrayList<String>();
			}
			if (listFinalPlayersBunnyIndex != null) {
				for (byte i = 0; i < listFinalPlayersBunnyIndex.size(); i++) {
					listFinalPlayersBunnyIndex.remove(i);
				}
				listFinalPlayersBunnyIndex = null;
				listFinalPlayersBunnyIndex = new ArrayList<String>();
			} else {
				listFinalPlayersBunnyIndex = new ArrayList<String>();
			}

			listFinalPlayersNodes.add(serverNode);

			String playersListNodes = serverNode;
			listFinalPlayersName.add(userName);
			listFinalPlayersBunnyIndex.add(bunnyIndex + "");

			System.out.println("sendTheCurrentPlayersListDetailsToAll 222222:"
					+ listClientsNode.size());
			if (listClientsNode != null && listClientsNode.size() > 0) {
				System.out
						.println("sendTheCurrentPlayersListDetailsToAll 3333333");
				playersListNodes = playersListNodes + ","
						+ listClientsNode.get(0);

				String playersListNames = listFinalPlayersName.get(0);

				String playerListBunnysIndex = bunnyIndex + "";
				listFinalPlayersNodes.add(listClientsNode.get(0));

				listFinalPlayersName.add(listClientsName.get(0));
				listFinalPlayersBunnyIndex.add(listClientsBunnyIndex.get(0));

				playersListNames = playersListNames + ","
						+ listClientsName.get(0);
				playerListBunnysIndex = playerListBunnysIndex + ","
						+ listClientsBunnyIndex.get(0);

				for (byte i = 1; i < listClientsNode.size(); i++) {
					System.out
							.println("sendTheCurrentPlayersListDetailsToAll 44444444");

					playersListNodes = playersListNodes + ","
							+ listClientsNode.get(i);
					listFinalPlayersNodes.add(listClientsNode.get(i));

					playersListNames = playersListNames + ","
							+ listClientsName.get(i);
					playerListBunnysIndex = playerListBunnysIndex + ","
							+ listClientsBunnyIndex.get(i);

					listFinalPlayersName.add(listClientsName.get(i));
					listFinalPlayersBunnyIndex.add(listClientsBunnyIndex.get(i));

				}

				System.out.println("playersListNames:" + playersListNames);

				System.out.println("playerListBunnysIndex:"
						+ playerListBunnysIndex);

				playerIndex = 0;
				sendThePlayerIndexToUnity("0");
				sendTheCurrentJoinedPlayersListBunnyIndexToUnity(playerListBunnysIndex);
				sendTheCurrentJoinedPlayersListNamesToUnity(playersListNames);

				for (byte i = 1; i < listFinalPlayersNodes.size(); i++) {
					// Index i in the final list is also the PLAYER_INDEX that client receives, so
					// its position matches the order in the lists every player gets.
					sendTheData(getPackageName(), (PLAYER_INDEX + i).getBytes(),
							listFinalPlayersNodes.get(i));
					sendTheData(getPackageName(),
							(PLAYERS_LIST_NODES + playersListNodes).getBytes(),
							listFinalPlayersNodes.get(i));

					sendTheData(getPackageName(),
							(PLAYERS_LIST_BUNNY_INDEX + playerListBunnysIndex)
									.getBytes(),
							listFinalPlayersNodes.get(i));
					sendTheData(getPackageName(),
							(PLAYERS_LIST_NAMES + playersListNames).getBytes(),
							listFinalPlayersNodes.get(i));

				}

			} else {
				// With no clients, Unity is shown the host alone at index 0.
				sendThePlayerIndexToUnity("0");
				sendTheCurrentJoinedPlayersListBunnyIndexToUnity(bunnyIndex
						+ "");
				sendTheCurrentJoinedPlayersListNamesToUnity(userName);
			}
		}

	}

	private void sendThePlayerIndexToUnity(String index) {
		System.out.println("sendThePlayerIndexAndOversToUnity==============="
				+ index);
		// Unity messages go to the game object JavaUnityConnector, naming the method to call and
		// passing a single string.
		UnityPlayer.UnitySendMessage("JavaUnityConnector",
				"receiveThePlayerIndex", index);

	}

	private void sendTheCurrentJoinedPlayersListNamesToUnity(String listNames) {
		System.out
				.println("=========================receiveThePlayerNameList=============================");
		UnityPlayer.UnitySendMessage("JavaUnityConnector",
				"receiveThePlayerNameList", listNames);
	}

	private void sendTheCurrentJoinedPlayersListBunnyIndexToUnity(
			String listBunnyIndex) {
		UnityPlayer.UnitySendMessage("JavaUnityConnector",
				"receiveThePlayerBunnyIndexList", listBunnyIndex);
	}

	/**
	 * Client only. Sends Unity one entry per found group as name:count/cap:theme, comma-joined in
	 * list order; for example, two groups give G:3/10:1,H:1/10:0. With no groups it sends
	 * NO_GROUPS_FOUND.
	 */
	private void sendTheCurrentActiveServersDetailsFromClientToUnity() {

		if (!isCreateGroup) {
			if (listServersName != null && listServersNoofClients != null
					&& listServersName.size() > 0) {
				String currentActiveServers = listServersName.get(0)
						+ ":" + listServersNoofClients.get(0) + "/"
						+ noOfAvailablePlayers + ":"
						+ listServersThemeIndex.get(0);
				for (byte i = 1; i < listServersName.size(); i++) {
					currentActiveServers += ","
							+ listServersName.get(i) + ":"
							+ listServersNoofClients.get(i) + "/"
							+ noOfAvailablePlayers + ":"
							+ listServersThemeIndex.get(i);
				}
				System.out
						.println("=============Before receiveTheGroupNameList()==================:"
								+ currentActiveServers);
				UnityPlayer.UnitySendMessage("JavaUnityConnector",
						"receiveTheGroupNameList", currentActiveServers);
				System.out
						.println("=============After receiveTheGroupNameList()==================:"
								+ currentActiveServers);
			} else {
				UnityPlayer.UnitySendMessage("JavaUnityConnector",
						"receiveTheGroupNameList", NO_GROUPS_FOUND);
			}
		}
	}

	private void sendTheDifficultyToUnity(String difficulty) {
		UnityPlayer.UnitySendMessage("JavaUnityConnector",
				"receiveTheDifficulty", difficulty);
	}

	private void sendTheGameToStartToUnity() {
		System.out
				.println("Before SendTheGameStateAsLoadGameToUnity ===========================");
		UnityPlayer.UnitySendMessage("JavaUnityConnector",
				"receiveTheGameToStart", "");
		System.out
				.println("After SendTheGameStateAsLoadGameToUnity ==========================");
	}

	private void sendGotoMainMenuToUnity() {
		System.out
				.println("Before SendGotoMainMenuToUnity ===========================");
		UnityPlayer.UnitySendMessage("JavaUnityConnector", "returnToMainMenu",
				"");
		System.out
				.println("After SendGotoMainMenuToUnity ==========================");
	}

	/**
	 * Besides telling Unity, this calls goToMainMenu, so a client also sends PERMANENT_DISCONNECT
	 * and Chord is shut down.
	 */
	private void goToGameModeSelection() {
		System.out
				.println("before goToGameModeSelection ===========================");
		UnityPlayer.UnitySendMessage("JavaUnityConnector",
				"goToGameModeSelection", "");
		goToMainMenu();
		System.out
				.println("after goToGameModeSelection ==========================");
	}

	/**
	 * Called from the Ok buttons of alerts 3 and 4, after goToMainMenu has already shut Chord
	 * down.
	 */
	private void closeTheGroupPlayToUnity() {
		System.out
				.println("wifi host is changed.(i.e From mac2 to next, after creating/join a group) ===========================");
		UnityPlayer.UnitySendMessage("JavaUnityConnector", "closeTheGroupPlay",
				"");
	}

	/**
	 * Marks the race as started before Unity is told; from then on, leaves count as temporary and
	 * late ready messages are refused.
	 */
	private void sendTheBunnyCanMoveToUnity() {
		isGameStarted = true;
		UnityPlayer.UnitySendMessage("JavaUnityConnector",
				"receiveCanMoveBunny", "");
	}

	private void sendTheWordSpeedAndDelay(String input) {
		UnityPlayer.UnitySendMessage("JavaUnityConnector",
				"receiveTheWordSpeedAndDelayVariable", input);
	}

	private void sendTheXpositionToUnity(String xData) {
		UnityPlayer.UnitySendMessage("JavaUnityConnector", "receiveFinalXPos",
				xData);
	}

	private void sendTheBunnyAnimationToUnity(String animData) {
		UnityPlayer.UnitySendMessage("JavaUnityConnector",
				"receiveTheBunnyAnimation", animData);
	}

	private void sendTheInitialTextToUnity(String initialText) {
		UnityPlayer.UnitySendMessage("JavaUnityConnector",
				"receiveInitialPanelText", initialText);
	}

	private void sendTheFinalResultListToUnity(String resultList) {
		UnityPlayer.UnitySendMessage("JavaUnityConnector",
				"receiveTheResultList", resultList);
	}

	/**
	 * Expects one comma-separated string of user, group and difficulty. It makes this device the
	 * host, resets the ready count and starts Chord as a server.
	 */
	public void setTheUserNameAndGroupName(String names) {
		isCreateGroup = true;
		noofReadyPlayers = 0;
		String tempNames[] = names.split(",");
		userName = tempNames[0];
		userGroupName = tempNames[1];
		difficulty = tempNames[2];
		System.out.println("difficulty:===========" + difficulty);
		startTheChord();
	}

	public void setMyVersion(float myVersion) {
		this.myVersion = myVersion;
	}

	/**
	 * Ignored on a client, which only learns themes from YES replies and passes them to Unity in
	 * the group list.
	 */
	public void setTheTheme(int themeIndex) {
		if (isCreateGroup) {
			this.themeIndex = (byte) themeIndex;
		}
	}

	/**
	 * On the host the bunny is just stored, since the host checks requests against it. A client
	 * stores it and asks the host with CAN_SET_THIS_BUNNY, but only while in BUNNY_SELECTION.
	 */
	public void setTheBunny(int bunnyIndex) {
		System.out.println("setTheBunny bunnyIndex:" + bunnyIndex);
		if (isCreateGroup) {
			this.bunnyIndex = (byte) bunnyIndex;
			System.out.println("setTheBunny server bunnyIndex:" + this.bunnyIndex);
			playerIndex = 0;

		} else if (CHORD_MODE == BUNNY_SELECTION) {
			this.bunnyIndex = (byte) bunnyIndex;
			sendTheData(getPackageName(), (CAN_SET_THIS_BUNNY + this.bunnyIndex)
					.getBytes(), serverNode);
		}
	}

	/**
	 * Makes this device a client and starts Chord in browsing mode.
	 */
	public void setTheUserNameAndJoinWithOtherGroups(String uName) {
		isCreateGroup = false;
		this.userName = uName;
		startTheChord();
	}

	/**
	 * The index refers to Unity's group list, which has the same order as the parallel browsing
	 * lists. Picking a group records its host and sends CHECK_VERSION, and the reply decides
	 * whether bunny selection opens; for example, myVersion 1.5 sends CHECK_VERSION:1.5.
	 */
	public void setTheJoinedGroupIndex(int index) {
		serverNode = listServersNode.get(index);
		userGroupName = listServersName.get(index);
		sendTheData(getPackageName(), (CHECK_VERSION + "" + myVersion)
				.getBytes(), serverNode);
	}

	/**
	 * For ALREADY_SELECTED:<text>, the text is shown as a toast and Unity gets just
	 * ALREADY_SELECTED. CAN_JOIN moves on to the final list, and CAN_NOT_JOIN leads to the
	 * group-full alert through handler message 8.
	 */
	private void goToFinalPlayersList(String result) {
		if (result.startsWith(ALREADY_SELECTED)) {
			String message[] = result.split(":");
			toastMessage = message[1];
			System.out.println("toastMessage:" + toastMessage);
			handler.sendEmptyMessage(0);
			result = message[0];
		}
		System.out.println("goToFinalPlayersList=================:" + result);
		UnityPlayer.UnitySendMessage("JavaUnityConnector", "goToFinalPlayersList",
				result);
		if (result.equals(CAN_JOIN))
			resetMode(SHOW_FINAL_PLYERS_LIST);
		else if (result.equals(CAN_NOT_JOIN)) {
			System.out.println("rowan goToFinalPlayersList CAN_NOT_JOIN=============");
			handler.sendEmptyMessage(8);
		}
	}

	private void gotoTheBunnySelectionToUnity() {
		UnityPlayer.UnitySendMessage("JavaUnityConnector", "goToTheBunnySelection",
				"");
	}

	/**
	 * Reads listDisconnectedNodes, which exists only after resetMode(GAME_PLAY).
	 */
	public boolean isDisconnectedNode(String node) {
		boolean result = false;
		if (listDisconnectedNodes.indexOf(node) > -1) {
			System.out.println("================Yes isDisconnectedNode================");
			result = true;
		}

		System.out.println("isDisconnected ==============================");
		return result;
	}

	/**
	 * Host only: enters GAME_PLAY and sends START_GAME to each client in the final list. It then
	 * sends DONT_SHOW_ME to every other node on the channel, so their browsing lists drop this
	 * group.
	 */
	public void setTheGameToStart() {
		if (isCreateGroup) {
			System.out.println("setTheGameToStart listFinalPlayersName:"
					+ listFinalPlayersName);
			resetMode(GAME_PLAY);
			for (byte i = 1; i < listFinalPlayersNodes.size(); i++) {
				sendTheData(getPackageName(), (START_GAME).getBytes(),
						listFinalPlayersNodes.get(i));
			}
			List<String> listAll = getTheJoinedNodeList(getPackageName());
			for (byte i = 0; i < listAll.size(); i++) {
				if (listFinalPlayersNodes.indexOf(listAll.get(i)) == -1)
					sendTheData(getPackageName(), (DONT_SHOW_ME).getBytes(),
							listAll.get(i));
			}

		}
	}

	boolean loadedIntro;

	/**
	 * Watchdog for loading the game. Unless setThePlayerAsReady runs within 15 seconds, this
	 * player sends PERMANENT_DISCONNECT to the server, leaves Chord and returns to the menu. Only
	 * the wait runs on its own thread; the rest is posted to the handler, on the main thread where
	 * Chord events arrive.
	 */
	public void myIntroStarted() {
		loadedIntro = false;
		Thread introWatchdog = new Thread() {
			public void run() {
				try {
					Thread.sleep(15000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(new Runnable() {
					public void run() {
						// loadedIntro is read on the main thread after the wait;
						// setThePlayerAsReady sets it to true.
						if (!loadedIntro) {
							sendTheData(getPackageName(),
									(PERMANENT_DISCONNECT).getBytes(), serverNode);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							leaveTheChannel();
							stopTheChord();
							chordManager = null;
							toastMessage = "Sorry, You are skipped from GroupPlay. because you took more times to start!";
							handler.sendEmptyMessage(0);
							sendGotoMainMenuToUnity();
							// Message 5 shows an alert with toastMessage, so the same text appears
							// both as a toast and as an alert.
							handler.sendEmptyMessage(5);
						}
					}
				});
			}
		};
		introWatchdog.start();

	}

	/**
	 * The host counts itself as ready and checks for the start at once; a client tells the host
	 * with I_AM_READY and waits for START_TO_MOVE.
	 */
	public void setThePlayerAsReady() {
		loadedIntro = true;
		if (isCreateGroup) {
			isGameStarted = false;
			noofReadyPlayers++;
			checkAndStartMove();
		} else {
			isGameStarted = false;
			sendTheData(getPackageName(), (I_AM_READY).getBytes(), serverNode);
		}
	}

	/**
	 * Cap on players in one group, host included; compared against the final list size and against
	 * the count in YES replies.
	 */
	byte noOfAvailablePlayers = 10;
	/**
	 * Host only: players that reported ready, the host included; reset when a new group is
	 * created.
	 */
	public byte noofReadyPlayers = 0;

	/**
	 * Starts the race once ready players plus disconnected players equal the final list size.
	 * Example: with three players, the host and one client ready and the third client gone give 2
	 * + 1 = 3, so Unity and each listed client get the go signal.
	 */
	public void checkAndStartMove() {
		if ((noofReadyPlayers + listDisconnectedNodes.size()) == listFinalPlayersName
				.size()) {
			isGameStarted = true;
			sendTheBunnyCanMoveToUnity();
			for (byte i = 1; i < listFinalPlayersNodes.size(); i++) {
				sendTheData(getPackageName(), (START_TO_MOVE).getBytes(),
						listFinalPlayersNodes.get(i));
			}
		}
	}

	public void setMyWordSpeedAndDelayVariableForOthers(String input) {
		// Each device sends its own state straight to every other final player, host included,
		// skipping only its own index.
		for (byte i = 0; i < listFinalPlayersNodes.size(); i++) {
			if (i != playerIndex)
				sendTheData(getPackageName(), (WORDSPEED_AND_DELAY + input)
						.getBytes(), listFinalPlayersNodes.get(i));
		}
	}

	public void setMyFinalXPos(String xdata) {
		for (byte i = 0; i < listFinalPlayersNodes.size(); i++) {
			if (i != playerIndex)
				sendTheData(getPackageName(), (X_POSITION + xdata).getBytes(),
						listFinalPlayersNodes.get(i));
		}
	}

	public void setTheBunnyAnimation(String animData) {
		for (byte i = 0; i < listFinalPlayersNodes.size(); i++) {
			if (i != playerIndex)
				sendTheData(getPackageName(), (BUNNY_ANIMATION + animData)
						.getBytes(), listFinalPlayersNodes.get(i));
		}
	}

	public void setTheInitialTime(long starttime) {
		// Only the first time is kept and sent on, so every player ends up with the same start;
		// neither a later call nor a received INITIAL_TIME replaces it.
		if (startTime == 0) {
			startTime = starttime;
			for (byte i = 0; i < listFinalPlayersNodes.size(); i++) {
				if (i != playerIndex)
					sendTheData(getPackageName(), (INITIAL_TIME + startTime)
							.getBytes(), listFinalPlayersNodes.get(i));
			}
		}
	}

	public long getTheInitialTime() {
		return startTime;
	}

	public void setInitialPanelText(String text) {
		for (byte i = 0; i < listFinalPlayersNodes.size(); i++) {
			if (i != playerIndex)
				sendTheData(getPackageName(), (INITIAL_TEXT + text).getBytes(),
						listFinalPlayersNodes.get(i));
		}

	}

	/**
	 * The host stores its own result directly; a client sends MY_RESULT to the host, which stores
	 * it and sends the list to everyone.
	 */
	public void setMyResult(String result) {
		if (isCreateGroup) {
			storeTheResult(result);
		} else {
			sendTheData(getPackageName(), (MY_RESULT + result).getBytes(),
					serverNode);
		}
	}

	/**
	 * Appends one result and rebuilds the list joined with '$'; for example, results A then B give
	 * A$B. Unity gets the list and each client in the final list gets FINAL_RESULTS with it, in
	 * the host's order of arrival.
	 */
	private void storeTheResult(String result) {

		System.out.println("===============storeTheResult================"
				+ result);

		if (listFinalResults == null)
			listFinalResults = new ArrayList<String>();

		listFinalResults.add(result);
		String resultList = listFinalResults.get(0);
		for (byte i = 1; i < listFinalResults.size(); i++) {
			resultList = resultList + "$" + listFinalResults.get(i);
		}
		System.out.println("resultList=============" + resultList);
		System.out.println("playerIndex=============" + playerIndex);
		sendTheFinalResultListToUnity(resultList);

		for (byte i = 1; i < listFinalPlayersNodes.size(); i++) {
			System.out.println("i=============" + i);
			sendTheData(getPackageName(), (FINAL_RESULTS + resultList).getBytes(),
					listFinalPlayersNodes.get(i));
		}

	}

	/**
	 * A client first tells the host it quits for good; resetMode(MAIN_MENU) then leaves the
	 * channel, stops Chord, tells Unity and clears isGameStarted.
	 */
	public void setTheGameToStop() {
		if (!isCreateGroup)
			sendTheData(getPackageName(), (PERMANENT_DISCONNECT).getBytes(),
					serverNode);
		resetMode(MAIN_MENU);
	}

	/**
	 * Unlike resetMode(MAIN_MENU), this neither tells Unity nor clears isGameStarted.
	 */
	public void goToMainMenu() {
		if (!isCreateGroup)
			sendTheData(getPackageName(), (PERMANENT_DISCONNECT).getBytes(),
					serverNode);
		leaveTheChannel();
		stopTheChord();
		CHORD_MODE = MAIN_MENU;
	}

	public void setTheGameAsCompleted() {
		System.out
				.println("====================setTheGameAsCompleted======================");
		resetMode(GAME_COMPLETED);

	}

	/**
	 * Host only: sends GAME_RESULT to the players still listed as disconnected; connected players
	 * get results through FINAL_RESULTS instead.
	 */
	public void setTheGameToWin(String result) {
		if (isCreateGroup) {
			for (byte i = 0; i < listDisconnectedNodes.size(); i++) {
				sendTheData(getPackageName(),
						(GAME_RESULT + result).getBytes(),
						listDisconnectedNodes.get(i));
			}
		}
	}

	/**
	 * Deletes every entry of the app's data directory, the parent of the cache directory, except
	 * lib; startTheChord calls it before each new session.
	 */
	public void clearApplicationData() {
		File cache = getCacheDir();
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				if (!s.equals("lib")) {
					deleteDir(new File(appDir, s));
					Log.i("TAG", "**************** File /data/data/APP_PACKAGE/"
							+ s + " DELETED *******************");
				}
			}
		}
	}

	/**
	 * Deletes depth first and returns false at the first entry that cannot be deleted; a plain
	 * file is deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Clears app data, then enters the host or client waiting mode, which starts Chord.
	 */
	private void startTheChord() {
		clearApplicationData();
		if (isCreateGroup) {
			resetMode(SERVER_WAITING_FOR_CLIENTS);
		} else {
			resetMode(CLIENTS_WAITING_FOR_SERVERS);
		}
	}

	/**
	 * Tears down any earlier session first, then sets the main looper for Chord events, so
	 * listener callbacks and handler messages share one thread. Without Wi-Fi it shows a toast and
	 * Chord is not started. Otherwise it forces interface 0, installs the network listener, takes
	 * a wake lock and starts.
	 */
	private void initializeTheChordAndCreateChannel(final String channelName) {
		leaveTheChannel();
		stopTheChord();
		chordManager = ChordManager.getInstance(context);
		chordManager.setTempDirectory(chordFilePath);
		chordManager.setHandleEventLooper(getMainLooper());
		chordManager.setNodeKeepAliveTimeout(300 * 1000L);

		List<Integer> interfaceList = chordManager.getAvailableInterfaceTypes();
		for (int interfaceValue : interfaceList) {
			if (interfaceValue == 0) {
				interfaceType = 0;
			} else if (interfaceValue == 2) {
				interfaceType = 2;
			} else if (interfaceValue == 1) {
				interfaceType = 1;
			}
		}

		if (!isWifiConnected()) {
			leaveTheChannel();
			stopTheChord();
			toastMessage = "Wifi is turned off. You have to turn it on.";
			handler.sendEmptyMessage(0);
		} else {
			interfaceType = 0;
			chordManager
					.setNetworkListener(new ChordManager.INetworkListener() {

						@Override
						public void onDisconnected(int interfaceType) {
							toastMessage = "Now your wifi host network is disconnected!";
							handler.sendEmptyMessage(0);
							System.out
									.println("=========================Network is disconnected============================");
						}

						@Override
						public void onConnected(int interfaceType) {
							toastMessage = "Now your wifi host network is connected!";
							handler.sendEmptyMessage(0);
							// After reconnecting during the race, a network name different from
							// the one at start leads to alert 3, which ends this player's game.
							if (CHORD_MODE == GAME_PLAY) {
								if (!getTheWifiSubnetTypeName().equals(
										subNetTypeName)) {
									handler.sendEmptyMessage(3);
								}

							} else if (CHORD_MODE == CLIENTS_WAITING_FOR_SERVERS) {

								// A browsing client that reconnects on another network replaces
								// its group lists with empty ones, so Unity receives
								// NO_GROUPS_FOUND.
								if (!getTheWifiSubnetTypeName().equals(
										subNetTypeName)) {
									System.out
											.println("onNetworkDisconnected 1111111");
									if (listServersNoofClients != null) {
										listServersNoofClients
												.remove(listServersNoofClients);
										listServersNode
												.remove(listServersNode);
										listServersName
												.remove(listServersName);
										listServersThemeIndex
												.remove(listServersThemeIndex);

										listServersNoofClients = null;
										listServersNode = null;
										listServersName = null;
										listServersThemeIndex = null;
									}
									listServersNoofClients = new ArrayList<String>();
									listServersNode = new ArrayList<String>();
									listServersName = new ArrayList<String>();
									listServersThemeIndex = new ArrayList<String>();

									System.out
											.println("onNetworkDisconnected 22222222");
									sendTheCurrentActiveServersDetailsFromClientToUnity();
								}
							}
							System.out
									.println("=============================Network is connected=============================");
						}
					});
			acqureWakeLock();
			chordManager.start(interfaceType, new IChordManagerListener() {
				@Override
				public void onStarted(final String name, final int reason) {
					// onStarted gives this device's node name, which the host keeps as serverNode;
					// the channel is joined unless reason equals 1.
					if (isCreateGroup && name != null) {
						serverNode = name;
					}
					if (1 != reason) {
						iChordChannel = joinTheChannel(channelName);
						if (iChordChannel == null) {
							System.out
									.println("=========Chord started and fail to join private============");
						} else {
							System.out
									.println("=========Chord started and sucess to join private===========");
						}
					}
				}

				@Override
				public void onNetworkDisconnected() {
					if (context != null) {

						toastMessage = "Now your network is disconnected!";
						handler.sendEmptyMessage(0);
						// A host that loses the network during play sends Unity back to the main
						// menu; while still waiting for clients it goes to mode selection, which
						// also shuts Chord down.
						if (isCreateGroup) {
							if (CHORD_MODE == GAME_PLAY
									|| CHORD_MODE == SERVER_WAITING_FOR_CLIENTS) {
								toastMessage = "Now your network is disconnected, So your game is stopped!";
								handler.sendEmptyMessage(0);
								if (CHORD_MODE == GAME_PLAY)
									sendGotoMainMenuToUnity();
								else
									goToGameModeSelection();
							}
						} else {
							// A client in the race or in the final list checks the network name,
							// and a change leads to alert 3.
							if (CHORD_MODE == GAME_PLAY
									|| CHORD_MODE == SHOW_FINAL_PLYERS_LIST) {
								if (!getTheWifiSubnetTypeName().equals(
										subNetTypeName)) {
									handler.sendEmptyMessage(3);
								}
							} else if (CHORD_MODE == CLIENTS_WAITING_FOR_SERVERS) {

								if (listServersNoofClients != null) {
									listServersNoofClients
											.remove(listServersNoofClients);
									listServersNode.remove(listServersNode);
									listServersName.remove(listServersName);
									listServersThemeIndex
											.remove(listServersThemeIndex);

									listServersNoofClients = null;
									listServersNode = null;
									listServersName = null;
									listServersThemeIndex = null;
								}
								listServersNoofClients = new ArrayList<String>();
								listServersNode = new ArrayList<String>();
								listServersName = new ArrayList<String>();
								listServersThemeIndex = new ArrayList<String>();
								sendTheCurrentActiveServersDetailsFromClientToUnity();
							}
						}
					}
				}

				@Override
				public void onError(int error) {
				}
			});
			// Recorded right after starting, so later network events compare against the network
			// this session began on.
			subNetTypeName = getTheWifiSubnetTypeName();
		}
	}

	/**
	 * Waits in 50 ms steps while a send or receive is in progress, then releases the wake lock and
	 * stops Chord. Afterwards chordManager is null, which sendTheData and sendDataToAll check
	 * before sending anything.
	 */
	private void stopTheChord() {
		while (isDataSending || isDataReceiving) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (chordManager != null) {

			try {
				releaseWakeLock();
			} catch (Exception ex) {
			}
			chordManager.stop();
			chordManager.setNetworkListener(null);
			chordManager = null;
		}
	}

	private IChordChannel joinTheChannel(String channelName) {

		String name = channelName;
		if (channelName == null || channelName.equals(""))
			name = getPackageName();
		// A null or empty name falls back to the package name, the channel all players share.
		return chordManager.joinChannel(name, ichordChannelListener);
	}

	/**
	 * Waits like stopTheChord, then leaves the joined channel. iChordChannel is cleared even when
	 * no manager exists, so the next send looks the channel up again.
	 */
	private void leaveTheChannel() {
		System.out.println("=========leaveChannel()==========");
		while (isDataSending || isDataReceiving) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (chordManager != null && iChordChannel != null) {
			chordManager.leaveChannel(iChordChannel.getName());
		}
		iChordChannel = null;
	}

	/**
	 * Host: resends YES with the updated player count to every channel node that has not joined,
	 * so browsing clients see the new count; with no clients the count is 1.
	 */
	private void refreshTheNoofclientsToAll(String fromChannel) {
		List<String> tempList = getTheJoinedNodeList(fromChannel);
		if (tempList != null) {
			if (listClientsNode != null && listClientsNode.size() > 0) {
				for (byte i = 0; i < tempList.size(); i++) {

					boolean isNotJoined = true;
					if (listClientsNode.indexOf(tempList.get(i)) > -1) {
						isNotJoined = false;
					}
					if (isNotJoined) {
						sendTheData(fromChannel, (YES + userGroupName + ":"
								+ (listClientsNode.size() + 1) + ":" + themeIndex)
								.getBytes(), tempList.get(i));
					}
				}
			} else {
				for (byte i = 0; i < tempList.size(); i++) {
					sendTheData(fromChannel, (YES + userGroupName + ":" + 1 + ":" + themeIndex)
							.getBytes(), tempList.get(i));
				}
			}
		}

	}

	boolean isDataSending;
	boolean isServerDisconnected;

	/**
	 * Sends one text message to one node and returns true only if Chord accepted it; with no
	 * manager, no channel or no node it returns false without sending. isDataSending is held
	 * during the call, so teardown waits.
	 */
	private boolean sendTheData(final String toChannel, final byte[] buf,
			final String nodeName) {
		isDataSending = true;
		if (chordManager == null) {
			isDataSending = false;
		} else {
			if (iChordChannel == null) {
				// When none is cached, the channel is looked up by name, for example after
				// leaveTheChannel cleared it.
				iChordChannel = chordManager.getJoinedChannel(toChannel);
			}
			if (iChordChannel == null) {
				isDataSending = false;
			} else if (nodeName == null) {
				isDataSending = false;
			} else {
				final byte[][] payload = new byte[][] { buf };
				System.out.println("sendData : " + (new String(buf))
						+ ", des : " + nodeName);
				if (!iChordChannel.sendData(nodeName,
						CHORD_NEXTWAVE_API_MESSAGE_TYPE, payload)) {
					System.out.println("SendData : Fail To SendData");
					isDataSending = false;
					return false;
				} else {
					System.out.println("SendData : Successfully Sent To SendData");
					isDataSending = false;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Works like sendTheData but reaches every node on the channel; it carries the ARE_U_SERVER
	 * discovery broadcast.
	 */
	private boolean sendDataToAll(final String toChannel, final byte[] buf) {
		isDataSending = true;
		if (chordManager == null) {
			isDataSending = false;
		} else {
			if (iChordChannel == null) {
				iChordChannel = chordManager.getJoinedChannel(toChannel);
			}
			if (iChordChannel == null) {
				isDataSending = false;
			} else {
				final byte[][] payload = new byte[][] { buf };
				if (!iChordChannel.sendDataToAll(
						CHORD_NEXTWAVE_API_MESSAGE_TYPE, payload)) {
					isDataSending = false;
					return false;
				} else {
					isDataSending = false;
					return true;
				}
			}
		}
		return false;
	}

	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * The lock is created once and reused. A held lock is released before acquiring again, so at
	 * most one hold is active until releaseWakeLock ends it; FULL_WAKE_LOCK keeps screen and CPU
	 * on while Chord runs.
	 */
	@SuppressWarnings("deprecation")
	private void acqureWakeLock() {
		if (mWakeLock == null) {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					"SimpleGame Lock");
		}
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		mWakeLock.acquire();
	}

	private void releaseWakeLock() {
		if ((mWakeLock != null) && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/**
	 * Returns null if no channel is joined; it uses and caches the same channel field as the send
	 * methods.
	 */
	private List<String> getTheJoinedNodeList(final String channelName) {
		if (iChordChannel == null) {
			iChordChannel = chordManager.getJoinedChannel(channelName);
		}

		return iChordChannel == null ? null : iChordChannel.getJoinedNodeList();
	}

	public boolean isWifiConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Signal strength of the current Wi-Fi connection in dBm, as WifiManager reports it.
	 */
	public int getTheWifiSignalStrength() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getRssi();

	}

	public long getTheTime() {
		return System.currentTimeMillis();
	}

	@TargetApi(Build.VERSION_CODES.CUPCAKE)
	public String getTheWifiSubnetTypeName() {
		String result;
		System.out.println("===============getTheWifiSubnetTypeName================");
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (networkInfo != null && networkInfo.isConnected()) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			System.out.println("===========wifiInfo.getSSID():"
					+ wifiInfo.getSSID());
			result = wifiInfo.getSSID();
		} else {
			result = String.valueOf(networkInfo.getSubtype());
		}
		System.out.println("===============getTheWifiSubnetTypeName================:"
				+ result);
		return result;
	}

	public boolean isMobileConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Reads the Wi-Fi Direct state from the launching intent's extras with -1 as the default, so
	 * it is true only if that extra says enabled.
	 */
	public boolean isWifiDirectConnected() {
		return getIntent().getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED;
	}

	public void showTheWifiSettings() {
		startActivity(new Intent("android.settings.WIFI_SETTINGS"));
	}

	public void showTheWirelessSettings() {
		startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
	}

	public static ActivityForUnity getInstance() {
		return context;
	}

	/**
	 * Shows the numbered alerts used across the class. Every type except 6 and 7 sets
	 * isServerDisconnected (types 0 and 3 only in the modes they check), which makes onNodeLeft
	 * ignore later departures; types 1, 3 and 4 shut Chord down before the dialog appears.
	 */
	private void showAlert(final int type) {
		AlertDialog.Builder alert;
		switch (type) {
		case 0:
			// Alert 0 means the host left, and it appears only in the phases where a group is in
			// progress. Ok goes to mode selection from the final list, and otherwise back to the
			// main menu.
			if (CHORD_MODE == GAME_PLAY || CHORD_MODE == BUNNY_SELECTION
					|| CHORD_MODE == SHOW_FINAL_PLYERS_LIST) {
				isServerDisconnected = true;
				alert = new AlertDialog.Builder(this);
				alert.setTitle("GroupPlay - RaceWithWord");
				alert.setMessage("Group " + userGroupName
						+ " was disconnected, so game is stopped!");
				alert.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								if (CHORD_MODE == SHOW_FINAL_PLYERS_LIST)
									goToGameModeSelection();
								else
									resetMode(MAIN_MENU);
							}
						});

				alert.setCancelable(false);
				alert.show();
			}
			break;
		case 1:
			System.out.println("rowan showAlert1================");
			// Alert 1 means the group is full, so Chord is shut down at once and Ok returns to
			// mode selection.
			leaveTheChannel();
			stopTheChord();
			CHORD_MODE = MAIN_MENU;
			isServerDisconnected = true;
			alert = new AlertDialog.Builder(this);
			alert.setTitle("GroupPlay - RaceWithWord");
			alert.setMessage("The group '" + userGroupName
					+ "' is full. Try to join another group.");
			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
							goToGameModeSelection();
						}
					});

			alert.setCancelable(false);
			alert.show();
			break;
		case 2:
			// Alert 2 means the host started without this player; the caller has already shut
			// Chord down.
			isServerDisconnected = true;
			alert = new AlertDialog.Builder(this);
			alert.setTitle("GroupPlay - RaceWithWord");
			alert.setMessage("This group was started to play.");
			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
							goToGameModeSelection();
						}
					});

			alert.setCancelable(false);
			alert.show();

			break;
		case 3:
			// Alert 3 means the Wi-Fi network changed during the final list or the race; the
			// player quits for good and Ok tells Unity to close group play.
			if (CHORD_MODE == GAME_PLAY
					|| CHORD_MODE == SHOW_FINAL_PLYERS_LIST) {
				sendTheData(getPackageName(),
						(PERMANENT_DISCONNECT).getBytes(), serverNode);
				goToMainMenu();
				isServerDisconnected = true;
				alert = new AlertDialog.Builder(this);
				alert.setTitle("GroupPlay - RaceWithWord");
				alert.setMessage("Sorry, you have lost the connection to the desired wi-fi network. So your game is stopped!");
				alert.setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								closeTheGroupPlayToUnity();
							}
						});

				alert.setCancelable(false);
				alert.show();
			}
			break;
		case 4:
			System.out
					.println("=============showAlert4==============00000");
			// Alert 4 follows the host's refusal of a late ready message; PERMANENT_DISCONNECT
			// goes out before the 100 ms pause and the shutdown.
			sendTheData(getPackageName(), (PERMANENT_DISCONNECT).getBytes(),
					serverNode);
			System.out
					.println("=============showAlert4==============111111");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.out
					.println("=============showAlert4==============2222222");
			goToMainMenu();
			System.out
					.println("=============showAlert4==============333333");
			isServerDisconnected = true;
			alert = new AlertDialog.Builder(this);
			alert.setTitle("GroupPlay - RaceWithWord");
			alert.setMessage("Sorry, you can't entered in to game play. Because now you have network problem!");
			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
							closeTheGroupPlayToUnity();
						}
					});

			alert.setCancelable(false);
			alert.show();
			break;
		case 5:
			System.out
					.println("=============showAlert5==============00000");
			// Alert 5 shows whatever toastMessage holds when the handler runs it.
			isServerDisconnected = true;
			System.out
					.println("=============showAlert5==============1111111");
			alert = new AlertDialog.Builder(this);
			alert.setTitle("GroupPlay - RaceWithWord");
			alert.setMessage(toastMessage);
			System.out
					.println("=============showAlert5==============222222");
			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
						}
					});

			alert.setCancelable(false);
			alert.show();
			break;

		case 6:
			System.out
					.println("=============showAlert6==============00000");

			System.out
					.println("=============showAlert6==============1111111");
			// Alerts 6 and 7 report a version mismatch and keep Chord running, so the player can
			// pick another group from the same list.
			alert = new AlertDialog.Builder(this);
			alert.setTitle("GroupPlay - RaceWithWord");
			alert.setMessage("This group is running on a higher version than yours. Please try someother group.");
			System.out
					.println("=============showAlert6==============222222");
			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
						}
					});

			alert.setCancelable(false);
			alert.show();
			break;
		case 7:
			System.out
					.println("=============showAlert7==============00000");

			System.out
					.println("=============showAlert7==============1111111");
			alert = new AlertDialog.Builder(this);
			alert.setTitle("GroupPlay - RaceWithWord");
			alert.setMessage("This group is running on a lower version than yours. Please try someother group.");
			System.out
					.println("=============showAlert7==============222222");
			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
						}
					});

			alert.setCancelable(false);
			alert.show();
			break;
		}
	}
}
