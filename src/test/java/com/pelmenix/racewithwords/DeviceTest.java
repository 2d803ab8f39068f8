/*
 * Checks what one ActivityForUnity does on its own, with no group involved. Each test builds a
 * device through GroupPlayBase.device() and calls its public methods the way Unity would. It then
 * drains the main looper with idle() and reads Robolectric's shadows for the toast, the dialog or
 * the started activity. Device state, such as the Wi-Fi connection info and the P2P state extra,
 * is set before the queries that read it.
 */
package com.pelmenix.racewithwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** One device on its own: toasts, the spinner, device queries, settings screens. */
public class DeviceTest extends GroupPlayBase {

	@Test
	public void toastLoadingAndInstance() {
		ActivityForUnity device = device();
		assertSame(device, ActivityForUnity.getInstance());
		device.showTheToast("Hello");
		device.showTheLoading("Loading words");
		// Draining the main looper first lets any posted UI work land before the asserts read the
		// shadows.
		idle();
		assertEquals("Hello", ShadowToast.getTextOfLatestToast());
		ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(spinner.isShowing());
		assertEquals("Loading words", shadowOf(spinner).getMessage());
		// A second showTheLoading while the spinner is up, then one hide. Both the first spinner
		// and whatever dialog is latest must end up closed.
		device.showTheLoading("Joining");
		device.hideTheLoading();
		idle();
		assertFalse(spinner.isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void queriesReadTheDevice() {
		// The SSID and the RSSI of -42 are set here so the device's queries can be compared
		// against them below.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(info).setRssi(-42);
		// Only this launch intent carries the P2P state as enabled. The fresh device() checked
		// below has no such extra and must report Wi-Fi Direct as not connected.
		ActivityForUnity device = device(new Intent().putExtra(
				WifiP2pManager.EXTRA_WIFI_STATE,
				WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		// The connection info goes on this device's WifiManager. The connected state itself comes
		// from the shared ConnectivityManager, which device() set to Wi-Fi on.
		shadowOf((WifiManager) device.getSystemService(Context.WIFI_SERVICE))
				.setConnectionInfo(info);
		assertTrue(device.isWifiConnected());
		assertEquals(-42, device.getTheWifiSignalStrength());
		// The expected value is taken from info.getSSID() rather than written as "home", so the
		// check holds in whatever form the SSID is given back.
		assertEquals(info.getSSID(), device.getTheWifiSubnetTypeName());
		assertTrue(device.isWifiDirectConnected());
		assertFalse(device().isWifiDirectConnected());
		assertEquals(35, device.getTheOsApiLevel());
		// getTheTime is bracketed by two clock reads, so it must be a wall-clock millisecond value
		// taken during the call.
		long before = System.currentTimeMillis();
		long time = device.getTheTime();
		assertTrue(before <= time && time <= System.currentTimeMillis());
		// wifi(false) changes only TYPE_WIFI, so isMobileConnected sees whatever mobile state the
		// shadow connectivity manager already holds.
		wifi(false);
		assertFalse(device.isWifiConnected());
		assertTrue(device.isMobileConnected());
	}

	@Test
	public void settingsScreens() {
		ActivityForUnity device = device();
		// getNextStartedActivity takes the intent off the queue, so each check sees only the
		// intent started by the call just before it.
		device.showTheWifiSettings();
		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(device)
				.getNextStartedActivity().getAction());
		device.showTheWirelessSettings();
		assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(device)
				.getNextStartedActivity().getAction());
	}
}
