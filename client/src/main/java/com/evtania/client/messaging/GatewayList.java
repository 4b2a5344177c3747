package com.evtania.client.messaging;

import com.evtania.client.messaging.messages.Constants;
import com.evtania.client.messaging.messages.MessageHeader;
import com.evtania.client.util.NetUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps two views. _gateways holds unique gateways by address and keeps inactive ones.
 * _gatewaysByPartitionNumber holds the gateway for each partition slot, and a slot may be null.
 */
public class GatewayList implements java.lang.Iterable<Gateway>
{

    private final Logger _logger = LogManager.getLogger(GatewayList.class.getName());

    private final Random _random = new Random();
    private final ArrayList<Gateway> _gateways = new ArrayList<Gateway>(5);
    private final Gateway [] _gatewaysByPartitionNumber;

    private HashMap<InetAddress, Set<Integer>> _hostNameToPartition;

    public GatewayList(final int partitionCount)
    {
        // getHostToPartitionMapping only accepts a mapping that covers exactly 1024 partitions.
        if (partitionCount > Constants.PART_DEF_MAXPART)
            throw new IllegalArgumentException("Count too large: " + partitionCount + " Expected < " + Constants.PART_DEF_MAXPART);
        _gatewaysByPartitionNumber = new Gateway[partitionCount];
    }

    public Gateway get(final MessageHeader header)
    {
        Gateway ret = null;

        int partitionNumber = -1;

        // A null key gives no partition, so it is routed to a random active gateway.
        if (!header.getSossObjKey().isNullKey())
            partitionNumber = header.getSossObjKey().getPartitionNumber();

        if (partitionNumber == -1)
        {
            ret = getRandomActiveGateway();
        }
        else
        {
            ret = _gatewaysByPartitionNumber[partitionNumber];
        }

        // This falls back when the partition slot is empty or its gateway is inactive.
        if (ret == null || !ret.isActive())
        {
            ret = getRandomActiveGateway(); // get a random active one, if one is not found by partition
        }

        // Returns null when no active gateway exists.
        return ret == null ? null : ret.isActive() ? ret : null;
    }

    public Gateway get(final java.net.InetSocketAddress socketAddress)
    {
        for (Gateway gw : _gateways)
        {
            if (gw.address().equals(socketAddress))
            {
                return gw;
            }
        }
        return null;
    }

    public Gateway get(final java.net.InetAddress address)
    {
        for (Gateway gw : _gateways)
        {
        	_logger.trace("gw.address " + gw.address() + " looking for " + address);
            if (gw.address().getAddress().equals(address))
            {
               	_logger.trace("Returning found GW");
                return gw;
            }
        }
        return null;
    }

    /**
     * Gets all active and inactive gateway addresses that are currently
     * in the list.
     *
     * @return a new array with all of the current gateway addresses.
     */
    public Gateway[] getAllGateways()
    {
        Gateway[] descriptors = new Gateway[_gateways.size()];
        _gateways.toArray(descriptors);
        Arrays.sort(descriptors, new Comparator<Gateway>()
        {
            @Override
            public int compare(Gateway o1, Gateway o2)
            {
                int result = Long.compare(
                        NetUtils.iPAddressToUInt(o1.address().getAddress()) & 0xFFFFFFFFL,
                        NetUtils.iPAddressToUInt(o2.address().getAddress()) & 0xFFFFFFFFL);
                // Gateways with equal addresses are ordered by port.
                if (result == 0)
                {
                    result = o1.address().getPort() - o2.address().getPort();
                }
                return result;
            }

        });
        return descriptors;
    }

    /**
     * Gets all active gateways that are currently in the list.
     *
     * @return a new list containing all the active gateways.
     */
    public List<Gateway> getAllActiveGateways()
    {
        List<Gateway> ret = new LinkedList<Gateway>();

        for (Gateway gw : _gateways)
        {
            if (gw.isActive())
            {
                ret.add(gw);
            }
        }

        return ret;
    }

    public Set<Gateway> getAllActiveGatewaysAsSet()
    {
        // Gateway.equals and hashCode decide membership, so gateways with the same address
        // collapse to one entry.
        Set<Gateway> ret = new HashSet<Gateway>();

        for (Gateway gw : _gateways)
        {
            if (gw.isActive())
            {
                ret.add(gw);
            }
        }

        return ret;
    }

    /**
     * Gets all active and inactive gateway addresses that are currently
     * in the list.
     *
     * @return a new list with all of the current gateway addresses.
     */
    public List<InetSocketAddress> getAllGatewayAddresses()
    {
    	List<InetSocketAddress> addresses = new LinkedList<InetSocketAddress>();
    	for (Gateway gw : _gateways)
    	{
    		addresses.add(gw.address());
    	}
    	return addresses;
    }

    public Gateway getRandomActiveGateway()
    {
        // Starts at a random slot and visits each slot once. A gateway that owns more partitions
        // is more likely to be picked. A partition count of 0 makes nextInt throw.
        int idx = _random.nextInt(_gatewaysByPartitionNumber.length);
        // Start at a random partition and wrap around until an active gateway is found.
        for (int i = 0; i < _gatewaysByPartitionNumber.length; i++) {
            if (_gatewaysByPartitionNumber[idx] != null && _gatewaysByPartitionNumber[idx].isActive()) {
                return _gatewaysByPartitionNumber[idx];
            }
            idx++;
            if (idx == _gatewaysByPartitionNumber.length) {
                idx = 0;
            }
        }
        return null;
    }

    /**
     * Add a new Gateway location to the list.
     * <p>
     * If a Gateway currently exists for the specified address, its host to
     * version map is combined with the new one and its partition map is
     * replaced.
     * </p>
     *
     * @param gwyDescriptor the Gateway to add.
     * @return true if the gateway was added, false if it was already in the list.
     */
    public boolean add(final Gateway gwyDescriptor)
            throws MessagingException
    {
        // indexOf matches by socket address. The existing instance is kept, along with its active
        // flag, and only its version map and partition map are updated.
        int inList = _gateways.indexOf(gwyDescriptor);
        if (inList >= 0)
        {
            Gateway gw = _gateways.get(inList);
            gw.combineHostToVersionMap(gwyDescriptor.getHostToVersionMap());
            gw.setPartitionMap(gwyDescriptor.partitionMap());
            _gateways.set(inList, gw);
            return false;
        }
        else
        {
            _gateways.add(gwyDescriptor);
        }

        return true;
    }

    /**
     * Add a new Gateway location, or update the Gateway contained at the
     * specific index.  The gateway is marked as active.
     *
     * @param index          the index at which to set the value.
     * @param gwyDescriptor the Gateway to add.
     * @throws MessagingException
     */
    public void set(
            final int index, final Gateway gwyDescriptor)
            throws MessagingException
    {
        // A negative index is not checked here, and the array access throws for it.
        if (index >= _gatewaysByPartitionNumber.length) {
            throw new MessagingException("Number of partitions is out of sync.");
        }
        _gatewaysByPartitionNumber[index] = gwyDescriptor;
        // Marks the instance active, which is visible through _gateways when the same object is
        // held there.
        _gatewaysByPartitionNumber[index].setActive(true);
    }

    /**
     * Mark a gateway descriptor as inactive, indicating that it should not
     * be used by the messaging service.
     *
     *
     * @param descriptor the descriptor to mark as inactive.
     */
    public void markInactive(Gateway descriptor)
    {
        if (descriptor == null)
            throw new NullPointerException("Cannot mark a null descriptor inactive");

        // Null slots are skipped because equals(null) is false.
        for (Gateway gateway : _gatewaysByPartitionNumber)
        {
            if (descriptor.equals(gateway))
            {

                gateway.setActive(false);
            }
        }
    }

    /**
     * Mark a gateway descriptor as active, indicating that it can be used
     * by the messaging service.
     *
     *
     * @param descriptor the descriptor to mark as active.
     * @throws MessagingException
     */
    public void markActive(final Gateway descriptor)
            throws MessagingException
    {
        if (descriptor == null)
            throw new NullPointerException("Cannot mark a null descriptors active");

        for (int i = 0; i < _gatewaysByPartitionNumber.length; i++) {
            // Matches by identity, unlike markInactive, which matches by address equality.
            if (_gatewaysByPartitionNumber[i] == descriptor) {
                set(i, descriptor);
            }
        }
    }

    /**
     * Mark all the gateways inactive that currently exist in the list if they
     * don't exist in the list of existing locations.
     *
     * @param latestGateways the list of gateways to keep active.
     * @return true if the list of gateways changed, false otherwise.
     * @throws MessagingException
     */
    public boolean markInactiveExcept(final Gateway [] latestGateways)
            throws MessagingException
    {
        final Set<Gateway> active = new HashSet<Gateway>(Arrays.asList(latestGateways));
        return markInactiveExcept(active);
    }

    public boolean markInactiveExcept(final Set<Gateway> validGateways)
            throws MessagingException
    {
        boolean changed = false;

        Set<Gateway> validCanonicalizedDescriptors = new HashSet<Gateway>(validGateways.size());

        for (Gateway gd : validGateways)
        {
            validCanonicalizedDescriptors.add(gd);
            changed |= add(gd); // in case it is not contained.
        }

        // A gateway missing from the valid set is marked inactive both in the partition slots that
        // match it and on the instance itself.
        for (Gateway gd : _gateways)
        {
            if (!validCanonicalizedDescriptors.contains(gd))
            {
                markInactive(gd);
                gd.setActive(false);
                changed = true;
            }
        }

        return changed;
    }

    public HashMap<InetAddress, Set<Integer>> getHostToPartitionMapping(boolean gatewaysRefreshed)
    {
        // Check if _hostNameToPartition contains all of the entries.
        if(_hostNameToPartition != null && gatewaysRefreshed == false)
        {
           	_logger.trace("Returning existing mapping.");
            // If already have a complete mapping, return.
            return _hostNameToPartition;
        }

        try {
            HashMap<InetAddress, Set<Integer>> mapping = new HashMap<InetAddress, Set<Integer>>();
            int partSet = 0;
            List<Gateway> gateways = getAllActiveGateways();
            int partitionNumber;
            for (Gateway gatewayDescriptor : gateways)
            {
                int[] partitionMap = gatewayDescriptor.partitionMap();
                InetAddress hostname = gatewayDescriptor.address().getAddress();
                // Each int is a 32-bit chunk of a partition bitmap, where bit b of chunk c is
                // partition c*32+b. For example, chunk 2 bit 5 gives 69. The unsigned shift ends
                // the loop once no set bits remain.
                for (int chunkIndex = 0; chunkIndex < partitionMap.length; chunkIndex++)
                {
                    int chunk = partitionMap[chunkIndex];
                    for (int bitIndex = 0; chunk != 0; chunk = chunk >>> 1, bitIndex++)
                    {
                        if ((chunk & 1) != 0)
                        {
                            if (bitIndex >= Integer.SIZE)
                                break;
                            partitionNumber = chunkIndex * Integer.SIZE + bitIndex;
                            if (mapping.containsKey(hostname))
                            {
                                mapping.get(hostname).add(partitionNumber);
                            }
                            else
                            {
                                mapping.put(hostname, new HashSet<Integer>(Arrays.asList(partitionNumber)));
                            }
                            // Counts every set bit across active gateways, so a partition claimed
                            // by two gateways is counted twice.
                            partSet++;
                        }
                    }
                }
            }
           	_logger.trace("Part set: " + partSet);
            // An incomplete count returns null without clearing the cache, so an earlier complete
            // mapping stays available to non-refresh calls.
            if(partSet != Constants.PART_DEF_MAXPART) { return null; } // Not complete, will retry later.
           	_logger.trace("Returning complete mapping.");
            _hostNameToPartition = mapping;
            return _hostNameToPartition;
        }
        catch (Exception e)
        {
            // Any failure drops the cache, so the next call rebuilds it.
            _hostNameToPartition = null;
            _logger.error("Unexpected exception while refreshing HostToRegionMapping.", e);
            return null;
        }
    }

    /**
     * Marks all gateways active/inactive, depending upon the value passed in.
     *
     * @param value set to true to make all active, false for all inactive.
     */
    public void setAllActive(final boolean value)
    {
        // Only instances in _gateways are changed. Partition slots are affected only where they
        // hold the same objects.
        for (Gateway gw : _gateways)
            gw.setActive(value);
    }

    /**
     * Returns the next active Gateway after the specified gateway.
     * <p>Since when a gateway goes inactive it is not removed from the list we
     * offer some value to start at a specific location in the list.
     * </p>
     *
     * @param asyncHostGateway the gateway location to start searching at.
     *                         null means start at a random location.
     * @return gateway next active gateway, null if no gateways are active.
     */
    public Gateway getNextActiveGateway(final Gateway asyncHostGateway)
    {
        if (asyncHostGateway == null)
            return getRandomActiveGateway();

        // A gateway not in the list gives -1, so the search starts at index 0. A null start uses
        // the partition slots instead of this list.
        int startIndex = _gateways.indexOf(asyncHostGateway);
        for (int i = 0; i < _gateways.size(); i++)
        {
            startIndex++;

            if (startIndex >= _gateways.size())
                startIndex = 0;

            final Gateway gw = _gateways.get(startIndex);
            if (gw != null && gw.isActive())
                return gw;
        }

        return null;
    }

    public int size()
    {
        return _gateways.size();
    }

    @Override
    public String toString()
    {
        return _gateways.toString();
    }

    @Override
    public java.util.Iterator<Gateway> iterator()
    {
        return _gateways.iterator();
    }
}
