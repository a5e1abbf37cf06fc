/*
 * Judges connectivity only by whether a non-loopback interface is up, and storage only by the
 * external storage state string.
 */
package com.zalmerex.walispesialramdhan;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Network and storage checks that need no Context, so the cache tasks can call them off the main
 * thread.
 */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * True when an interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return false;
            }
            // The first interface that is up and not loopback decides; being up does not show that
            // the network reaches anything.
            for (NetworkInterface ni : Collections.list(interfaces)) {
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // No interface can be read: treat as offline.
        }
        return false;
    }

    /**
     * The same check as isAvailable.
     */
    public static boolean isConnected() {
        return isAvailable();
    }

    /**
     * False for read-only or removed storage too, since only the MEDIA_MOUNTED state matches.
     */
    public static boolean isMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
