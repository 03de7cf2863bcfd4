/* Stand-in for the vendor's P2P SDK (its Java binding over libp2pJni): does the work in plain Java over
   TCP with the P2PServer stand-in, which dispatches and relays. Every callback comes from the SDK's one
   callback thread, after the call that caused it has returned. */
package com.brimenex.p2p;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class P2PClient {

    public interface P2PClientDispatchCallBack {
        void on_dispatch_result(int status, int user_data, String server, int port, int server_id);
    }

    public interface P2PClientCallBack {
        void on_create_complete(int transport, int status, int user_data);

        void on_disconnect_server(int transport, int status, int user_data);

        void on_accept_remote_connection(int transport, int connection_id, int user_data);

        void on_connect_complete(int transport, int connection_id, int status, int transport_user_data,
                int connect_user_data);

        void on_connection_recv(int transport, int connection_id, int transport_user_data, int connect_user_data,
                byte[] data);

        void on_connection_disconnect(int transport, int connection_id, int transport_user_data,
                int connect_user_data);
    }

    static final int TIMEOUT = 10000;

    /** A device connection: the transport that carries it, the device, and its open proxies and streams. */
    private static class Connection {
        final int transport;
        final String sn;
        final List<Closeable> open = new CopyOnWriteArrayList<>();

        Connection(int transport, String sn) {
            this.transport = transport;
            this.sn = sn;
        }
    }

    private static ExecutorService callbackThread;
    private static final AtomicInteger ids = new AtomicInteger();
    private static final Map<Integer, p2p_transport_cfg> transports = new ConcurrentHashMap<>();
    private static final Map<Integer, Socket> links = new ConcurrentHashMap<>();
    private static final Map<Integer, Connection> connections = new ConcurrentHashMap<>();

    public static synchronized void init() {
        if (callbackThread == null) {
            callbackThread = Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r, "p2p callbacks");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    /** server is the P2P server's host:port; on_dispatch_result names the relay that serves sn. */
    public static int p2p_query_dispatch_server(String sn, String server, int user_data,
            P2PClientDispatchCallBack cb) {
        callbackThread.execute(() -> {
            String[] answer;
            try {
                int colon = server.lastIndexOf(':');
                answer = ask(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)),
                        "DISPATCH " + sn).split(" ");
            } catch (IOException | RuntimeException e) {
                answer = new String[] { "ERR" };
            }
            if (answer.length == 4 && answer[0].equals("OK")) {
                cb.on_dispatch_result(0, user_data, answer[1], Integer.parseInt(answer[2]),
                        Integer.parseInt(answer[3]));
            } else {
                cb.on_dispatch_result(-1, user_data, null, 0, 0);
            }
        });
        return 0;
    }

    /** Links to the relay cfg.server:cfg.port; its loss, other than through destroy, is on_disconnect_server. */
    public static P2PResult p2p_transport_create(p2p_transport_cfg cfg) {
        int transport = ids.incrementAndGet();
        transports.put(transport, cfg);
        callbackThread.execute(() -> {
            Socket link = new Socket();
            try {
                link.connect(new InetSocketAddress(cfg.server, cfg.port), TIMEOUT);
                link.getOutputStream().write("TRANSPORT\n".getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                cfg.cb.on_create_complete(transport, -1, cfg.user_data);
                return;
            }
            links.put(transport, link);
            daemon(() -> {
                try {
                    while (link.getInputStream().read() >= 0) {
                    }
                } catch (IOException e) {
                }
                if (links.remove(transport) != null) {
                    callbackThread.execute(() -> cfg.cb.on_disconnect_server(transport, -1, cfg.user_data));
                }
            });
            cfg.cb.on_create_complete(transport, 0, cfg.user_data);
        });
        return new P2PResult(0, transport);
    }

    /** Asks the relay for device sn; status non-zero when the relay does not know or cannot reach it. */
    public static P2PResult p2p_transport_connect(int transport, String sn, int user_data) {
        p2p_transport_cfg cfg = transports.get(transport);
        if (cfg == null) {
            return new P2PResult(-1, 0);
        }
        int connection = ids.incrementAndGet();
        callbackThread.execute(() -> {
            int status;
            try {
                status = "OK".equals(ask(cfg.server, cfg.port, "CONNECT " + sn)) ? 0 : 1;
            } catch (IOException e) {
                status = -1;
            }
            if (status == 0) {
                connections.put(connection, new Connection(transport, sn));
            }
            cfg.cb.on_connect_complete(transport, connection, status, cfg.user_data, user_data);
        });
        return new P2PResult(0, connection);
    }

    /** A loopback port whose clients are carried through the relay to the device's remote_port. */
    public static P2PResult p2p_create_tcp_proxy(int transport, int connection_id, int remote_port) {
        p2p_transport_cfg cfg = transports.get(transport);
        Connection connection = connections.get(connection_id);
        ServerSocket listener;
        try {
            if (cfg == null || connection == null) {
                throw new IOException("no such connection");
            }
            listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return new P2PResult(-1, 0);
        }
        connection.open.add(listener);
        daemon(() -> {
            try {
                while (true) {
                    Socket client = listener.accept();
                    connection.open.add(client);
                    if (listener.isClosed()) { // accepted while being closed
                        close(client);
                        break;
                    }
                    daemon(() -> {
                        Socket relay = new Socket();
                        try {
                            relay.connect(new InetSocketAddress(cfg.server, cfg.port), TIMEOUT);
                            relay.getOutputStream().write(("RELAY " + connection.sn + " " + remote_port + "\n")
                                    .getBytes(StandardCharsets.UTF_8));
                            connection.open.add(relay);
                            pipe(client, relay);
                        } catch (IOException e) {
                            close(client);
                            close(relay);
                        }
                    });
                }
            } catch (IOException e) {
                // closed by p2p_transport_disconnect or p2p_transport_destroy
            }
        });
        return new P2PResult(0, listener.getLocalPort());
    }

    public static void p2p_transport_disconnect(int transport, int connection_id) {
        Connection connection = connections.remove(connection_id);
        if (connection != null) {
            connection.open.forEach(P2PClient::close);
        }
    }

    public static void p2p_transport_destroy(int transport) {
        Socket link = links.remove(transport);
        if (link != null) {
            close(link);
        }
        transports.remove(transport);
        connections.forEach((id, connection) -> {
            if (connection.transport == transport) {
                p2p_transport_disconnect(transport, id);
            }
        });
    }

    /** One request line to host:port, and its one answer line. */
    private static String ask(String host, int port, String request) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            socket.getOutputStream().write((request + "\n").getBytes(StandardCharsets.UTF_8));
            return readLine(socket.getInputStream());
        }
    }

    /** A line read byte by byte, so that what follows it stays in the stream; null at its end. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Carries bytes both ways until both sides have closed, then closes both. */
    static void pipe(Socket a, Socket b) {
        Thread up = daemon(() -> copy(a, b));
        copy(b, a);
        try {
            up.join();
        } catch (InterruptedException e) {
        }
        close(a);
        close(b);
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    static Thread daemon(Runnable run) {
        Thread thread = new Thread(run, "p2p");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }
}
