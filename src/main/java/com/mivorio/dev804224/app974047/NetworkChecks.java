package com.mivorio.dev804224.app974047;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks without a Context, so without ConnectivityManager.
 */
public final class NetworkChecks
{
    private NetworkChecks()
    {
    }

    //Connected when any network interface is up, loopback included (a local server counts); the link kind is not told apart, so every check below answers the same
    public static boolean isNetworkAvailable()
    {
        boolean value = false;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Stops at the first interface that is up. getNetworkInterfaces may return null when
            // the device has no interfaces, which gives false.
            while (!value && interfaces != null && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp())
                    value = true;
            }
        } catch (SocketException e) {
            //The interfaces cannot be read: don't block downloads on that
            value = true;
        }
        return value;
    }

    public static boolean hasWifi()
    {
        return isNetworkAvailable();
    }

    public static boolean isOnCellular()
    {
        return isNetworkAvailable();
    }
}
