/*
 * Reads the Wi-Fi connection once, in the constructor, and serves its BSSID and IPv4 text from it.
 * With no WifiManager the getters give an empty string and 0.0.0.0.
 */
package com.cyreto.generalclasses;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the Wi-Fi connection info: the access point's BSSID and this device's IPv4 address.
 */
public class NetInfo {
	private WifiInfo wifiInfo = null;

	public NetInfo(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			wifiInfo = wifiManager.getConnectionInfo();
		}
	}

	public String getWiFiBSSID() {
		return wifiInfo == null ? "" : wifiInfo.getBSSID();
	}

	/**
	 * The address is kept little-endian in an int, so its lowest byte is the first number.
	 */
	public String getWifiIpAddress() {
		int ip = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
		// Example: 0x0100A8C0 prints as 192.168.0.1.
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}
}
