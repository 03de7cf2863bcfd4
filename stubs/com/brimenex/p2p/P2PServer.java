/* Stand-in for the P2P dispatch and relay server, a program:
     P2PServer <port> <sn>=<device host> ...
   It answers dispatch queries for the serial numbers it was given, naming itself as the relay, and
   relays each proxied client to <device host>:<remote port>. One request line a connection:
     DISPATCH <sn>            -> OK <relay host> <relay port> <server id> | ERR
     TRANSPORT                   the client's link, held open until either side closes it
     CONNECT <sn>             -> OK | ERR
     RELAY <sn> <remote port>    then the bytes both ways */
package com.brimenex.p2p;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class P2PServer {
    public static void main(String[] args) throws IOException {
        Map<String, String> devices = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] device = args[i].split("=", 2);
            devices.put(device[0], device[1]);
        }
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("P2PServer on port " + server.getLocalPort() + " for " + devices);
            while (true) {
                Socket socket = server.accept();
                P2PClient.daemon(() -> serve(socket, devices));
            }
        }
    }

    private static void serve(Socket socket, Map<String, String> devices) {
        try {
            String line = P2PClient.readLine(socket.getInputStream());
            String[] request = line == null ? new String[] { "" } : line.split(" ");
            String host = request.length > 1 ? devices.get(request[1]) : null;
            switch (request[0]) {
            case "DISPATCH":
                answer(socket, host == null ? "ERR" : "OK " + socket.getLocalAddress().getHostAddress() + " "
                        + socket.getLocalPort() + " 1");
                break;
            case "TRANSPORT":
                while (socket.getInputStream().read() >= 0) {
                }
                break;
            case "CONNECT":
                answer(socket, host == null || !reachable(host) ? "ERR" : "OK");
                break;
            case "RELAY":
                if (host != null) {
                    P2PClient.pipe(socket, new Socket(host, Integer.parseInt(request[2])));
                }
                break;
            default:
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("P2PServer: " + e);
        }
        P2PClient.close(socket);
    }

    private static boolean reachable(String host) {
        try {
            InetAddress.getByName(host);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void answer(Socket socket, String line) throws IOException {
        socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
