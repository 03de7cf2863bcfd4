/*
 * Drives P2P end to end: it signs in through the cloud, starts, waits for the connection, then
 * echoes through the loopback proxy to the device's port 8117.
 */
package zenderen;

import static com.ice.StandIns.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.ice.setting.Setting;
import com.ice.ws.WebServices;

import net.sf.json.JSONObject;

class P2PTest {

    @Test
    void loginStartReportAndLogout() throws Exception {
        P2P p2p = new P2P();
        assertEquals(0, p2p.ZENDEREN_Login(OTHER_USER, PASSWORD, cloud(), p2pServer(), OTHER_SN));
        assertEquals(0, p2p.ZENDEREN_Start());
        // Polls up to 100 times, 100 ms apart (about 10 s), for P2P_CONNECTED. The echo check
        // below fails if the connection never comes.
        for (int i = 0; i < 100 && p2p.p2pConn.getStatus() != p2p.p2pConn.P2P_CONNECTED; i++) {
            Thread.sleep(100);
        }
        int local = p2p.p2pConn.getLocalPort()[0]; // device port 8117
        assertEchoes(local);

        JSONObject device = null; // the session is reported 15 s after connecting
        // Polls the device list up to 50 times, 500 ms apart (about 25 s). Index 0 is expected to
        // be OTHER_SN, the device bound to OTHER_USER at startup.
        for (int i = 0; i < 50 && (device == null || !device.has("clientsessionid")); i++) {
            Thread.sleep(500);
            device = JSONObject.fromObject(WebServices.getDeviceList(cloud(), Setting.getToken(), Setting.getUserid())
                    .stringResult).getJSONArray("devlist").getJSONObject(0);
        }
        assertEquals(OTHER_SN, device.getString("guid"));
        assertTrue(device.has("clientsessionid"));

        // Logout is expected to close the proxy, so its port must refuse connections, and a second
        // logout gives 1.
        assertEquals(0, p2p.ZENDEREN_Logout());
        assertRefused(local);
        assertEquals(1, p2p.ZENDEREN_Logout());
    }

    @Test
    void noStartWithoutAGoodLogin() throws Exception {
        P2P p2p = new P2P();
        // Start gives 1 before any login and after each failed login.
        assertEquals(1, p2p.ZENDEREN_Start());
        assertEquals(1, p2p.ZENDEREN_Login(OTHER_USER, "wrong", cloud(), p2pServer(), OTHER_SN));
        assertEquals(3, p2p.ZENDEREN_Login(OTHER_USER, PASSWORD, cloud(), p2pServer(), SN));
        assertEquals(6, p2p.ZENDEREN_Login(OTHER_USER, PASSWORD, "127.0.0.1:" + freePort(), p2pServer(), OTHER_SN));
        assertEquals(1, p2p.ZENDEREN_Start());
        assertEquals(1, p2p.ZENDEREN_Logout());
    }
}
