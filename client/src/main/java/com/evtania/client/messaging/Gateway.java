/*
 * Describes one gateway: its socket address, an active flag, a partition bit map and a version
 * number per reporting host. Equality compares socket addresses only, and a version lookup falls
 * back to zero for hosts it has not seen.
 */
package com.evtania.client.messaging;

import com.evtania.client.util.Hashing;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

public class Gateway
{
    private final byte [] _hashableAddress;
    private final InetSocketAddress _gatewaysAddress;
    /**
     * Keyed by the host that reported this gateway; a null source address in the constructor
     * leaves the map empty.
     */
    private final HashMap<InetAddress, Integer> _hostToVersionMap = new HashMap<InetAddress, Integer>(3);
    private InetAddress _hostSourceAddress;
    private int [] _partitionMap;
    private boolean _isActive = true;

    public Gateway(byte [] hashableAddress, InetSocketAddress gatewayAddress, InetAddress hostSourceAddress, int gatewayVersion, int [] partitionMap)
    {
        this._hashableAddress = hashableAddress;
        this._gatewaysAddress = gatewayAddress;
        if (hostSourceAddress != null)
        {
            this._hostToVersionMap.put(hostSourceAddress, gatewayVersion);
        }
        this._partitionMap = partitionMap;
    }

    public void combineHostToVersionMap(final HashMap<InetAddress, Integer> hostToVersionMap)
    {
        // Entries for hosts already present are overwritten by the incoming versions.
        this._hostToVersionMap.putAll(hostToVersionMap);
    }

    public HashMap<InetAddress, Integer> getHostToVersionMap()
    {
        // Returns the live map rather than a copy, so changes by callers alter this gateway.
        return this._hostToVersionMap;
    }

    public InetSocketAddress address()
    {
        return _gatewaysAddress;
    }

    public int[] partitionMap()
    {
        return _partitionMap;
    }

    public void setPartitionMap(int[] partitionMap)
    {
        this._partitionMap = partitionMap;
    }

    public boolean isActive()
    {
        return _isActive;
    }

    public void setActive(boolean value)
    {
        _isActive = value;
    }

    @Override
    public int hashCode()
    {
        // Hashes the raw address bytes given at construction.
        return (int)Hashing.getHash(_hashableAddress);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        Gateway other = (Gateway) obj;
        if (_gatewaysAddress == null)
        {
            return other.address()==null;
        }

        return _gatewaysAddress.equals(other.address());
    }

    public int version(InetAddress relativeToAddress)
    {
        Integer v = _hostToVersionMap.get(relativeToAddress);
        // A host with no recorded version reads as version 0.
        if (v == null)
            return 0;
        return v;
    }

    public String toString()
    {
        return "(" + formatHostAddress(address().getAddress()) + ",isActive=" + isActive() + ",ver=" + version(address().getAddress()) + ")";
    }

    private static String formatHostAddress(InetAddress addr)
    {
        String toString = addr.toString();
        final int index = toString.indexOf('/');
        return toString.substring(index + 1);
    }
}
