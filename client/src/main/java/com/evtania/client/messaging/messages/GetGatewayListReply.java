/*
 * Reply to a gateway-list request that turns the received body into a GatewayList, which maps
 * every partition to a gateway. The header's first parameter gives the gateway count and the
 * second gives the version. bytesToRead tells the caller how many body bytes to fetch, and setBody
 * must receive them before gatewayList runs. gatewayList decodes one gateway record per count and
 * assigns each gateway to the partitions its bitmap marks.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.messaging.Gateway;
import com.evtania.client.messaging.GatewayList;
import com.evtania.client.messaging.MessagingException;
import com.evtania.client.messaging.Reply;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class GetGatewayListReply extends Reply {
  private final String REP_TYPE = "GetGatewayListReply";

  private final int _gatewayCount;
  private final int _gatewayVersion;
  private final InetAddress _sourceAddress;
  private ByteBuffer _body;
  private final Logger _logger = LogManager.getLogger(GetGatewayListReply.class.getName());

  public GetGatewayListReply(MessageHeader replyHeader, InetAddress sourceAddress) {
    super(replyHeader);
    _gatewayCount = replyHeader.getParam1();
    _gatewayVersion = replyHeader.getParam2();
    _sourceAddress = sourceAddress;
  }

  public GatewayList gatewayList() throws MessagingException {
    GatewayList ret = new GatewayList(Constants.PART_DEF_MAXPART);
    boolean [] partitionsSet = new boolean[Constants.PART_DEF_MAXPART];

    // Each record is taken with get(), read from the shared body buffer, copied into a Gateway and
    // handed back with recycle(). The body's position advances with each read, so records are
    // consumed in order.
    for (int i = 0; i < _gatewayCount; i++) {
      SossGwyInfo gwInfo = SossGwyInfo.get();
      gwInfo.deserialize(_body);
      Gateway gw = new Gateway(gwInfo.getHashableAddress(), gwInfo.getSocketAddress(), _sourceAddress, _gatewayVersion, gwInfo.getPartitionMap());
      ret.add(gw);
      gwInfo.recycle();
      // Going through the partition map and fill up the GatewayList accordingly
      final int[] partitionMap = gw.partitionMap();
      // Each int of the map covers 32 partitions, low bit first, so bit 2 of chunk 1 is partition
      // 1 × 32 + 2 = 34. A later gateway that marks the same partition replaces the earlier one.
      for (int chunkIndex = 0; chunkIndex < partitionMap.length; chunkIndex++) {
        int chunk = partitionMap[chunkIndex];

        int bitIndex = 0;
        while (chunk != 0) {
          if ((chunk & 0x1) != 0) {
            if (bitIndex >= 32) {
              break;
            }
            int partitionNumber = chunkIndex * 32 + bitIndex;
            ret.set(partitionNumber, gw);
            partitionsSet[partitionNumber] = true;
          }
          // The unsigned shift lets a set sign bit move down, so the loop ends once no higher bits
          // remain.
          chunk >>>= 1;
          bitIndex++;
        }
      }
    }

    // If no gateway claimed some partition, the list is unusable, so null is returned instead of a
    // partial map.
    for (boolean set : partitionsSet) {
      if (!set) {
        _logger.warn("Incomplete region map. Refresh gateways.");
        return null;
      }
    }

    return ret;
  }

	@Override
	public int bytesToRead() {
		return _gatewayCount * SossGwyInfo.getStructSize();
	}

	@Override
	public void setBody(byte[] body) {
		_body = ByteBuffer.wrap(body).order(ByteOrder.nativeOrder());
	}

  @Override
  public String info() {
    return REP_TYPE + _sourceAddress + _gatewayCount + _gatewayVersion;
  }
}
