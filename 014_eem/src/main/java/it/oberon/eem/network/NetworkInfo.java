package it.oberon.eem.network;

import it.oberon.eem.logUtils.Logger;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;

/**
 * This device's address and name, set at service start, and the network they belong to.
 */
public final class NetworkInfo {

	public static String ipAddr;
	public static String hostName;
	/** Address and prefix length of the local network, e.g. "192.168.1.20/24"; set by resolve. */
	public static String network = "";

	/** Finds the prefix length of ipAddr on its interface. */
	public static void resolve() {
		try {
			InetAddress address = InetAddress.getByName(ipAddr);
			NetworkInterface nic = NetworkInterface.getByInetAddress(address);
			if (nic != null) {
				for (InterfaceAddress ia : nic.getInterfaceAddresses()) {
					if (ia.getAddress().equals(address)) {
						network = ipAddr + "/" + ia.getNetworkPrefixLength();
					}
				}
			}
			Logger.info("NetworkInfo", "host " + hostName + " network " + network);
		} catch (Exception e) {
			Logger.error("NetworkInfo", "resolve Exception ", e);
		}
	}
}
