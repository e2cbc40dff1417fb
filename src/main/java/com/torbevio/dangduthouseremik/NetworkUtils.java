package com.torbevio.dangduthouseremik;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {
	private NetworkUtils() {
	}

	/** True when any interface is up; the loopback counts, so a server on this machine is reachable. */
	public static boolean isOnline() {
		return hasUpInterface(false);
	}

	/** True when an up wireless (wl*) interface exists. */
	public static boolean isWifiConnected() {
		return hasUpInterface(true);
	}

	private static boolean hasUpInterface(boolean wifiOnly) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while((interfaces != null) && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if(networkInterface.isUp() && (!wifiOnly
						|| (!networkInterface.isLoopback() && networkInterface.getName().startsWith("wl")))) {
					return true;
				}
			}
		} catch(SocketException e) {
			return false;
		}
		return false;
	}
}
