/*
 * Logs in to a P2P session from the five command-line arguments, starts it, waits for a
 * connection, prints the local port for each device port, and logs out once Enter is pressed.
 */
package zenderen;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/** The host's part: Example <user> <password> <cloudSvr host:port> <p2pSvr host:port> <sn> */
public class Example {
    public static void main(String[] args) throws Exception {
        P2P p2p = new P2P();
        System.out.println("ZENDEREN_Login: " + p2p.ZENDEREN_Login(args[0], args[1], args[2], args[3], args[4]));
        System.out.println("ZENDEREN_Start: " + p2p.ZENDEREN_Start());
        // Polls at most 100 times, 100 ms apart, so it waits about 10 seconds, and goes on whether
        // or not the status reached connected.
        for (int i = 0; i < 100 && p2p.p2pConn.getStatus() != p2p.p2pConn.P2P_CONNECTED; i++) {
            Thread.sleep(100);
        }
        int[] devicePorts = { 8117, 8200, 8000, 8080, 80, 554 };
        for (int i = 0; i < devicePorts.length; i++) {
            // The local ports are read by position, so entry i pairs with devicePorts[i].
            System.out.println("device port " + devicePorts[i] + " -> local port " + p2p.p2pConn.getLocalPort()[i]);
        }
        System.out.println("Enter to log out");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        System.out.println("ZENDEREN_Logout: " + p2p.ZENDEREN_Logout());
    }
}
