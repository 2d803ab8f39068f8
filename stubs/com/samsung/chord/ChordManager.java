// Replaces Samsung's Chord SDK, which can't be had here: a small working in-process network that
// holds only the members the game calls. Every manager in the process is one node, so several
// devices (activities) meet in one run. Callbacks are posted to the manager's event looper in the
// order things happen, never called inline. A node is on the network while its context reports
// Wi-Fi connected: when Wi-Fi is lost the other nodes see it leave its channels, and when Wi-Fi is
// back they see it join again.
package com.samsung.chord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChordManager {

	public interface INetworkListener {
		void onConnected(int interfaceType);

		void onDisconnected(int interfaceType);
	}

	/** Guards all network state; callbacks always run outside it. */
	private static final Object NETWORK = new Object();
	private static final Map<Context, ChordManager> MANAGERS = new HashMap<Context, ChordManager>();
	/** Channel name to the handles of the nodes that joined it, in join order. */
	private static final Map<String, List<Channel>> CHANNELS = new HashMap<String, List<Channel>>();
	private static int nodeCount;

	private final Context context;
	private final String nodeName;
	private final Map<String, Channel> joined = new LinkedHashMap<String, Channel>();
	private Handler handler = new Handler(Looper.getMainLooper());
	private String tempDirectory;
	private long nodeKeepAliveTimeout;
	private INetworkListener networkListener;
	private IChordManagerListener managerListener;
	private int interfaceType;
	private boolean started;
	private boolean online;
	private BroadcastReceiver connectivityReceiver;

	private ChordManager(Context context, String nodeName) {
		this.context = context;
		this.nodeName = nodeName;
	}

	/** One manager per context; its node name never changes, so a returning device keeps it. */
	public static ChordManager getInstance(Context context) {
		synchronized (NETWORK) {
			ChordManager manager = MANAGERS.get(context);
			if (manager == null) {
				manager = new ChordManager(context, "Node" + (++nodeCount));
				MANAGERS.put(context, manager);
			}
			return manager;
		}
	}

	public void setTempDirectory(String tempDirectory) {
		this.tempDirectory = tempDirectory;
	}

	public void setHandleEventLooper(Looper looper) {
		handler = new Handler(looper);
	}

	public void setNodeKeepAliveTimeout(long timeoutMillis) {
		nodeKeepAliveTimeout = timeoutMillis;
	}

	public void setNetworkListener(INetworkListener listener) {
		networkListener = listener;
	}

	/** 0 (Wi-Fi) while the context reports Wi-Fi connected, nothing otherwise. */
	public List<Integer> getAvailableInterfaceTypes() {
		List<Integer> types = new ArrayList<Integer>();
		if (isWifiConnected())
			types.add(0);
		return types;
	}

	public void start(int interfaceType, final IChordManagerListener listener) {
		synchronized (NETWORK) {
			this.interfaceType = interfaceType;
			managerListener = listener;
			started = true;
			online = isWifiConnected();
		}
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				onConnectivityChanged();
			}
		};
		context.registerReceiver(connectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		post(() -> listener.onStarted(nodeName, 0));
	}

	/** Leaves every joined channel and stops watching the network. */
	public void stop() {
		synchronized (NETWORK) {
			for (String name : new ArrayList<String>(joined.keySet()))
				leaveChannel(name);
			started = false;
			online = false;
		}
		if (connectivityReceiver != null) {
			context.unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
	}

	public IChordChannel joinChannel(String name, IChordChannelListener listener) {
		synchronized (NETWORK) {
			Channel channel = joined.get(name);
			if (channel == null) {
				channel = new Channel(name, listener);
				joined.put(name, channel);
				if (!CHANNELS.containsKey(name))
					CHANNELS.put(name, new ArrayList<Channel>());
				CHANNELS.get(name).add(channel);
				if (online)
					channel.meetOthers();
			}
			return channel;
		}
	}

	/** The channel of that name, or null when this node has not joined it. */
	public IChordChannel getJoinedChannel(String name) {
		synchronized (NETWORK) {
			return joined.get(name);
		}
	}

	public void leaveChannel(String name) {
		synchronized (NETWORK) {
			Channel channel = joined.remove(name);
			if (channel != null) {
				CHANNELS.get(name).remove(channel);
				if (online)
					channel.tellOthersLeft();
			}
		}
	}

	private void onConnectivityChanged() {
		boolean wifi = isWifiConnected();
		synchronized (NETWORK) {
			if (!started || wifi == online)
				return;
			online = wifi;
			final INetworkListener network = networkListener;
			if (wifi) {
				if (network != null)
					post(() -> network.onConnected(interfaceType));
				for (Channel channel : joined.values())
					channel.meetOthers();
			} else {
				if (network != null)
					post(() -> network.onDisconnected(interfaceType));
				final IChordManagerListener manager = managerListener;
				post(() -> manager.onNetworkDisconnected());
				for (Channel channel : joined.values())
					channel.tellOthersLeft();
			}
		}
	}

	private boolean isWifiConnected() {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivity
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}

	/** Runs the callback on this manager's event looper while it is still started. */
	private void post(final Runnable callback) {
		handler.post(() -> {
			synchronized (NETWORK) {
				if (!started)
					return;
			}
			callback.run();
		});
	}

	/** This node's handle on one channel. */
	private class Channel implements IChordChannel {
		private final String name;
		private final IChordChannelListener listener;

		Channel(String name, IChordChannelListener listener) {
			this.name = name;
			this.listener = listener;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean sendData(String toNode, String payloadType,
				byte[][] payload) {
			synchronized (NETWORK) {
				for (Channel other : others())
					if (other.node().equals(toNode)) {
						other.deliverData(nodeName, payloadType, payload);
						return true;
					}
				return false;
			}
		}

		@Override
		public boolean sendDataToAll(String payloadType, byte[][] payload) {
			synchronized (NETWORK) {
				if (!isLive())
					return false;
				for (Channel other : others())
					other.deliverData(nodeName, payloadType, payload);
				return true;
			}
		}

		@Override
		public List<String> getJoinedNodeList() {
			synchronized (NETWORK) {
				List<String> nodes = new ArrayList<String>();
				for (Channel other : others())
					nodes.add(other.node());
				return nodes;
			}
		}

		private String node() {
			return nodeName;
		}

		/** Joined and on the network. */
		private boolean isLive() {
			return online && joined.get(name) == this;
		}

		/** The other live nodes' handles, or none while this node is not live. */
		private List<Channel> others() {
			if (!isLive())
				return Collections.emptyList();
			List<Channel> others = new ArrayList<Channel>();
			for (Channel channel : CHANNELS.get(name))
				if (channel != this && channel.isLive())
					others.add(channel);
			return others;
		}

		private void meetOthers() {
			for (final Channel other : others()) {
				other.deliver(() -> other.listener.onNodeJoined(nodeName, name));
				deliver(() -> listener.onNodeJoined(other.node(), name));
			}
		}

		private void tellOthersLeft() {
			for (final Channel other : CHANNELS.get(name))
				if (other != this && other.isLive())
					other.deliver(() -> other.listener.onNodeLeft(nodeName, name));
		}

		private void deliverData(final String fromNode, final String payloadType,
				final byte[][] payload) {
			deliver(() -> listener.onDataReceived(fromNode, name, payloadType,
					payload));
		}

		/** Posts the callback, which is dropped if this handle is no longer live by then. */
		private void deliver(final Runnable callback) {
			handler.post(() -> {
				synchronized (NETWORK) {
					if (!isLive())
						return;
				}
				callback.run();
			});
		}
	}
}
