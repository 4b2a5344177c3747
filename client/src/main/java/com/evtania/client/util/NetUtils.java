/*
 * Converts IPv4 addresses between InetAddress and int, formats socket addresses as host:port text,
 * and lists this host's addresses. Both int conversions use ByteBuffer's default big-endian order,
 * which keeps the first octet in the high byte.
 */
package com.evtania.client.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * IPv4 addresses held in an int have the first octet in the high byte: 127.0.0.1 is 0x7F000001.
 */
public class NetUtils {

    public static int hostToNetworkOrder(int value) {
        // On little-endian hosts the bytes are swapped, so 0x0100007F becomes 0x7F000001; on
        // big-endian hosts the value comes back unchanged.
        return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? Integer.reverseBytes(value) : value;
    }

    public static InetAddress iPAddressFromUInt(int address) throws UnknownHostException {
        return InetAddress.getByAddress(ByteBuffer.allocate(4).putInt(address).array());
    }

    public static int iPAddressToUInt(InetAddress address) {
        return ByteBuffer.wrap(address.getAddress()).getInt();
    }

    public static String formatHostAddress(SocketAddress address) {
        if (address instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) address;
            String host = inet.getAddress() != null ? inet.getAddress().getHostAddress() : inet.getHostString();
            // IPv6 literals contain colons, so they are bracketed to keep the port separable, as
            // in [::1]:8080. An unresolved address falls back to its host string.
            return (host.contains(":") ? "[" + host + "]" : host) + ":" + inet.getPort();
        }
        return String.valueOf(address);
    }

    /**
     * Every address of this host's interfaces, loopback addresses included.
     */
    public static Set<InetAddress> getLocalInterfaces() {
        Set<InetAddress> addresses = new HashSet<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                addresses.addAll(Collections.list(ni.getInetAddresses()));
            }
        } catch (SocketException ignored) {
        }
        // A failure to list interfaces keeps the addresses gathered so far, and the loopback
        // address is added either way, so the set is never empty.
        addresses.add(InetAddress.getLoopbackAddress());
        return addresses;
    }
}
