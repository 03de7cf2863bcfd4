package com.ice.p2pconn;

import static com.ice.StandIns.assertEchoes;
import static com.ice.StandIns.assertRefused;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.brimenex.p2p.P2PClient;
import com.ice.StandIns;

class P2PConnTest implements P2PConn.P2PConnCallback {
    /**
     * Callbacks arrive on another thread, so results are queued and polled with a timeout. After
     * 10 s the poll gives null, which fails an equality check with 0.
     */
    private final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();

    @Override
    public void p2pConnectResult(int error) {
        results.add(error);
    }

    @Override
    public void p2pConnectDisconnect() {
    }

    @BeforeAll
    static void init() {
        // This runs once, before any P2PConn call.
        P2PClient.init();
    }

    @Test
    void connectsProxiesTheDevicePortsAndDisconnects() throws Exception {
        P2PConn conn = new P2PConn();
        // A 0 here only means the request was taken; the outcome arrives through p2pConnectResult.
        assertEquals(0, conn.connectDevice(this, StandIns.SN, StandIns.p2pServer()));
        assertEquals(0, results.poll(10, SECONDS));
        assertEquals(conn.P2P_CONNECTED, conn.getStatus());
        int local = conn.getLocalPort()[0]; // device port 8117
        assertEchoes(local);

        conn.disconnectDevice();
        assertEquals(conn.P2P_STATUS_DISCONNECT, conn.getStatus());
        // Once disconnected, the proxy port must stop accepting connections.
        assertRefused(local);
    }

    @Test
    void unknownDeviceFails() throws Exception {
        P2PConn conn = new P2PConn();
        conn.connectDevice(this, "UNKNOWN", StandIns.p2pServer());
        assertNotEquals(0, results.poll(10, SECONDS));
        assertNotEquals(conn.P2P_CONNECTED, conn.getStatus());
    }
}
