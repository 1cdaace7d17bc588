/*
 * Finds and caches this host's IPv4 LAN address, and tests whether an address string is loopback
 * or private.
 */
package cn.com.belrezo.ext.autoconfigure.core.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Local network helpers.
 */
public final class NetUtils {

    private static volatile String localIp;

    private NetUtils() {
    }

    /** The first site-local IPv4 address of an interface that is up, else the host's address. */
    public static String getLocalIp() {
        // The interface scan runs on the first call, and its result is kept in a volatile field
        // for later calls.
        if (localIp == null) {
            localIp = findLocalIp();
        }
        return localIp;
    }

    private static String findLocalIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // A 4-byte raw address means IPv4, so site-local IPv6 addresses are skipped.
                    if (address.isSiteLocalAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
            // No interface matched, so the host's own address is used; an exception from either
            // step gives 127.0.0.1.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    /** Loopback or a private (site-local) address, e.g. 127.0.0.1, 10.x, 172.16-31.x, 192.168.x. */
    public static boolean isLanIp(String ip) {
        try {
            // A literal IP is parsed without a lookup, but a host name may trigger a DNS lookup;
            // one that cannot be resolved gives false.
            InetAddress address = InetAddress.getByName(ip);
            return address.isLoopbackAddress() || address.isSiteLocalAddress();
        } catch (Exception e) {
            return false;
        }
    }
}
