/*
 * Holds a code field, a 32-bit IP address, a port and a partition map vector in a fixed struct
 * layout, with instances drawn from and returned to a shared StructRecycler. Callers obtain an
 * instance with get and return it with recycle. conditionResource clears the two cached views, so
 * a reused instance does not report the previous address or map. getSocketAddress and
 * getPartitionMap check the code against CLMSG_GINFO_CODE before decoding and then keep their
 * result until the next conditioning.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.util.BitConverter;
import com.evtania.client.util.NetUtils;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;

class SossGwyInfo extends SossStruct implements RecyclableResource {

    private static final int MAX_RECYCLED_STRUCT_COUNT = 4;

    /**
     * Shared by all instances; the private constructor means new instances come only from this
     * factory.
     */
    private static final StructRecycler<SossGwyInfo> _gwyInfoRecycler = new StructRecycler<SossGwyInfo>(new ResourceFactory<SossGwyInfo>() {
        @Override
        public SossGwyInfo getNewResource() {
            return new SossGwyInfo();
        }
    }, MAX_RECYCLED_STRUCT_COUNT);

    Int32 code = new Int32();
    Int32 ip = new Int32();
    Int32 port = new Int32();
    Int32[] mastmap = array(new Int32[Constants.PART_DEF_MAPVECSZ]);

    /**
     * Built lazily by the getters below and cleared by conditionResource.
     */
    private InetSocketAddress _socketAddress = null;
    private int[] _partitionMap = null;

    private SossGwyInfo() {
    }

    public static SossGwyInfo get() {
        return _gwyInfoRecycler.getResource();
    }


    @Override
    public void initialize() {
        // Stamps the expected magic code, the same value the getters check before decoding.
        code.set(Constants.CLMSG_GINFO_CODE);
    }

    @Override
    public void conditionResource() {
       _socketAddress = null;
       _partitionMap = null;
    }

    @Override
    public void recycle() {
        _gwyInfoRecycler.releaseResource(this);
    }

    static int getStructSize() {
        return _gwyInfoRecycler.getResourceSize();
    }

    byte[] getHashableAddress() {
        return BitConverter.getBytes(NetUtils.hostToNetworkOrder(ip.get()));
    }

    InetSocketAddress getSocketAddress() {
        if (_socketAddress == null) {
            // The magic check runs only while the cache is empty; once built, later calls return
            // the cached address without checking again.
            if (code.get() != Constants.CLMSG_GINFO_CODE) {
                throw new AssertionError(new MessageDeserializationException("SossGwyInfo code doesn't match expected magic number"));
            }

            try {
                // An UnknownHostException from the conversion is rethrown as an AssertionError, so
                // callers handle no checked exception.
                _socketAddress = new InetSocketAddress(NetUtils.iPAddressFromUInt(ip.get()), port.get());
            } catch (UnknownHostException e) {
                throw new AssertionError(e);
            }
        }
        return _socketAddress;
    }

    int[] getPartitionMap() {
        if (_partitionMap == null) {
            // The code check is skipped when the socket address is already cached, because
            // getSocketAddress checked it when building that cache.
            if ((_socketAddress == null) && (code.get() != Constants.CLMSG_GINFO_CODE)) {
                throw new AssertionError(new MessageDeserializationException("SossGwyInfo code doesn't match expected magic number"));
            }

            // Copies every mastmap entry into a plain int array of the same length,
            // Constants.PART_DEF_MAPVECSZ.
            _partitionMap = new int[mastmap.length];
            for (int i=0; i < mastmap.length; i++) {
                _partitionMap[i] = mastmap[i].get();
            }
        }
        return _partitionMap;
    }
}
