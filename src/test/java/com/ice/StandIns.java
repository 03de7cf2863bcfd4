/*
 * Starts the shared test servers once per JVM and gives the tests socket helpers. cloud() and
 * p2pServer() each start their server on the first call, keep its host:port in a static field and
 * return that field on later calls. Both are synchronized, so tests on parallel threads start each
 * server only once. assertEchoes and assertRefused check a proxied loopback port from the client
 * side.
 */
package com.ice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.brimenex.p2p.P2PServer;

import hxzx.CloudServer;

/**
 * Starts once for all tests the stand-ins: the cloud, with USER (password PASSWORD, device SN bound) and
 * OTHER_USER (device OTHER_SN bound); the P2P server, with devices SN and OTHER_SN on 127.0.0.2, whose
 * port 8117 echoes.
 */
public class StandIns {
    public static final String USER = "13800000000", OTHER_USER = "13900000000", PASSWORD = "secret";
    public static final String SN = "ICE0001", OTHER_SN = "ICE0009";
    private static String cloud, p2pServer;

    /**
     * Binding port 0 lets the operating system pick a free port. The socket is closed on return,
     * so the caller can bind that number itself.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static synchronized String cloud() throws Exception {
        if (cloud == null) {
            int port = freePort();
            // Each account argument is user:password:serial, for example USER with PASSWORD owning
            // SN. main runs on this thread, while the P2P server below gets a daemon thread.
            CloudServer.main(new String[] { String.valueOf(port), USER + ":" + PASSWORD + ":" + SN,
                    OTHER_USER + ":" + PASSWORD + ":" + OTHER_SN });
            cloud = "127.0.0.1:" + port;
        }
        return cloud;
    }

    public static synchronized String p2pServer() throws Exception {
        if (p2pServer == null) {
            // For each client accepted on the device port, a separate thread writes back every
            // byte it reads until the client closes.
            ServerSocket device = new ServerSocket(8117, 50, InetAddress.getByName("127.0.0.2"));
            daemon(() -> {
                while (true) {
                    Socket client = device.accept();
                    daemon(() -> client.getInputStream().transferTo(client.getOutputStream()));
                }
            });
            int port = freePort();
            // Running main on a daemon thread keeps it from blocking this call or keeping the JVM
            // alive after the tests.
            daemon(() -> P2PServer.main(
                    new String[] { String.valueOf(port), SN + "=127.0.0.2", OTHER_SN + "=127.0.0.2" }));
            // Probes up to 100 times, 100 ms apart (about 10 s), until the server accepts. If it
            // never does, the address is still returned and later calls fail.
            for (int i = 0; i < 100; i++) {
                try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                    break;
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
            p2pServer = "127.0.0.1:" + port;
        }
        return p2pServer;
    }

    /** Sends a line to the loopback port, a proxy of the device's echoing port 8117, and reads it back. */
    public static void assertEchoes(int port) throws IOException {
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
            client.getOutputStream().write("ping\n".getBytes());
            assertEquals("ping", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
        }
    }

    /** Fails unless the loopback port refuses connections within 5 s: a closed listener can take a moment. */
    public static void assertRefused(int port) throws InterruptedException {
        // A ConnectException means the port refused, which ends the wait. After an accepted
        // connection the loop sleeps 100 ms before trying again, but any other IOException retries
        // at once.
        for (int i = 0; i < 50; i++) {
            try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port)) {
                Thread.sleep(100);
            } catch (ConnectException e) {
                return;
            } catch (IOException e) {
            }
        }
        fail("port " + port + " still accepts connections");
    }

    interface Task {
        void run() throws Exception;
    }

    /**
     * Unlike Runnable, Task may throw checked exceptions. Any exception ends the thread silently,
     * so a closed socket just stops its loop.
     */
    static void daemon(Task task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
