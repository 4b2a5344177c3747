/*
 * Request for the gateway list, sent as a bare header with no body. The constructor stamps the
 * given header with the request type, whether private gateways are wanted, and a fixed second
 * parameter of 1. getReply reads the reply header back into that same header object and passes it,
 * with the source host address, to a GetGatewayListReply.
 */
package com.evtania.client.messaging.messages;

import com.evtania.client.messaging.Request;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public final class GetGatewayListRequest extends Request<GetGatewayListReply> {
  private final String REQ_TYPE = "GetGatewayListRequest";
  private final InetSocketAddress _sourceAddress;
  private MessageHeader _header;

  public GetGatewayListRequest(MessageHeader header, InetSocketAddress sourceAddress, boolean usePrivateGateways) {
    _header = header;
    _sourceAddress = sourceAddress;
    _header.setMessageType(MessageTypes.CLMSG_REPL_GWY_REQ_MSG);
    _header.setParam1(usePrivateGateways ? 1 : 0);
    _header.setParam2(1); // We only support replicated gateways 
  }

  @Override
  public ByteBuffer write() {
    ByteBuffer buffer = ByteBuffer.allocate(_header.size());
    _header.serialize(buffer);
    return buffer;
  }

  @Override
  public MessageHeader header() {
    return _header;
  }

  @Override
  public String info() {
    return REQ_TYPE + _sourceAddress.toString();
  }

  @Override
  public GetGatewayListReply getReply(ByteBuffer header) throws MessageDeserializationException {
    _header.deserialize(header);
    return new GetGatewayListReply(_header, _sourceAddress.getAddress());
  }

	@Override
	public void init(MessageHeader header) {
		// no-op
	}
}
