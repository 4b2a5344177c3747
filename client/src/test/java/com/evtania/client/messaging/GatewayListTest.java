/*
 * Checks that GatewayList.markInactiveExcept reports a change when the given set holds a gateway
 * the list lacks, placed ahead of the one it knows; LinkedHashSet fixes that order.
 */
package com.evtania.client.messaging;

import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

class GatewayListTest {

    private static Gateway gateway(String ip) throws Exception {
        InetAddress address = InetAddress.getByName(ip);
        return new Gateway(address.getAddress(), new InetSocketAddress(address, 721), address, 1, new int[32]);
    }

    @Test
    void aNewGatewayBeforeAKnownOneIsReportedAsAChange() throws Exception {
        GatewayList list = new GatewayList(1024);
        list.add(gateway("127.0.0.2"));

        assertTrue(list.markInactiveExcept(new LinkedHashSet<>(List.of(gateway("127.0.0.1"), gateway("127.0.0.2")))));
    }
}
