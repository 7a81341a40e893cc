package net.galmelin.galmelin;

import com.tunnel.common.StreamUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an HTTP proxy on loopback: answers "CONNECT host:port" with 200 and relays bytes
 * both ways to that host and port, or answers 502 when it can't reach it; a request for an
 * absolute URL goes on, head and all, to the host it names (port 80 unless it names one). It
 * keeps the request heads it got.
 */
public class StubProxy implements Closeable {
    static final String HOST = "127.0.0.3";
    final List<String> heads = new CopyOnWriteArrayList<>();
    private final ServerSocket listener = new ServerSocket();
    private final List<Closeable> connections = new CopyOnWriteArrayList<>();

    StubProxy() throws IOException {
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(HOST, StubServer.PORT));
        StubServer.start(() -> {
            while (true) {
                Socket client = listener.accept();
                connections.add(client);
                StubServer.start(() -> handle(client));
            }
        });
    }

    private void handle(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String head = StreamUtils.readResponse(in);
        heads.add(head);
        String[] request = head.split(" ");
        boolean connect = request[0].equals("CONNECT");
        URI target = URI.create(connect ? "//" + request[1] : request[1]);
        Socket server = new Socket();
        connections.add(server);
        try {
            server.connect(new InetSocketAddress(target.getHost(), target.getPort() < 0 ? 80 : target.getPort()), 5000);
        } catch (IOException e) {
            client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes());
            client.close();
            return;
        }
        if (connect)
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
        else
            server.getOutputStream().write(head.getBytes());
        relay(in, server.getOutputStream());
        relay(server.getInputStream(), client.getOutputStream());
    }

    private static void relay(InputStream from, OutputStream to) {
        StubServer.start(() -> {
            try {
                from.transferTo(to);
            } finally {
                to.close();
            }
        });
    }

    @Override
    public void close() throws IOException {
        listener.close();
        for (Closeable connection : connections)
            connection.close();
    }
}
