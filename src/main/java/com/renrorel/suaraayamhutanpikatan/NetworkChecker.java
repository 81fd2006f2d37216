/*
 * Static check with no instances: it scans the network interfaces and returns true at the first
 * one that is up and not loopback, which says nothing about reaching any particular server.
 */
package com.renrorel.suaraayamhutanpikatan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device can reach a network at all.
 */
final class NetworkChecker {
    private NetworkChecker() {}

    /** True when a network interface is up and is not the loopback. */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read: no network.
        }
        // Also reached when only the loopback is up, or when no interface is up at all.
        return false;
    }
}
