// Part of a stand-in for the grid server (not the real server): the gateway list, one gateway owning every partition.
package com.evtania.gridserver;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Gateways {
    // The gateway version sent in param2 of every reply.
    public static final int VERSION = 1;
    public static final int GWY_INFO_CODE = 0xA5A50702;
    public static final int GWY_INFO_SIZE = 140;
    public static final int PARTITIONS = 1024;

    private final int ip;

    Gateways(InetAddress address) {
        this.ip = ipToInt(address);
    }

    // An IPv4 address as the wire int, first octet high (127.0.0.1 = 0x7F000001).
    public static int ipToInt(InetAddress address) {
        return ByteBuffer.wrap(address.getAddress()).getInt();
    }

    // The gateway's IPv4 address as the wire int.
    public int getIp() {
        return ip;
    }

    // 0x16: one gateway record (this server's address and the port the request came in on, plain or TLS) claiming all
    // partitions.
    Frame list(Frame request, int port) {
        ByteBuffer info = ByteBuffer.allocate(GWY_INFO_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        info.putInt(GWY_INFO_CODE).putInt(ip).putInt(port);
        for (int word = 0; word < PARTITIONS / 32; word++) {
            info.putInt(-1);
        }
        Frame reply = request.reply(MsgType.GWY_RPY);
        reply.setInt(Frame.RET_CODE, RetCode.SUCCESS);
        reply.setInt(Frame.PARAM1, 1);
        reply.setBody(info.array());
        return reply;
    }
}
