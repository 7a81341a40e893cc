package net.galmelin.galmelin;

import com.tunnel.common.DefaultPacketCipher;
import com.tunnel.common.PacketCipher;
import com.tunnel.common.StreamUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the VPN service's servers, on loopback. On 127.0.0.1 it is the load balancer: it
 * answers the type-1 hello with type 1 naming the tunnel server (127.0.0.2, same port) and the
 * seconds that answer stays valid. On 127.0.0.2 it is the tunnel server: it sends type 3, keeps
 * what type 23 carried, sets the tun up with types 7-12 and echoes every type 20. Both speak the
 * client's own framing (PacketBuffer, PacketWriter) and cipher with the kinds mirrored, over plain
 * TCP, after a raw HTTP request answered 200 and over the HTTP tunnel (POST /token.html and
 * /token.cgi), told apart by what the client sends first, or over TLS when told to.
 */
public class StubServer implements Closeable {
    /** The profile's server_port. */
    static final int PORT = 18080;
    static final String BALANCER = "127.0.0.1";
    static final String TUNNEL = "127.0.0.2";
    private static final int CHUNK = 65536;

    /** Speaks TLS. */
    volatile boolean tls;
    /** Answers nothing. */
    volatile boolean silent;
    /** Answers type 23 with type 14 "Server full". */
    volatile boolean full;
    volatile int validSeconds = 60;
    /** The block type 3 carries. */
    volatile String greeting = "";
    final AtomicInteger hellos = new AtomicInteger();
    /** Tunnel sessions that sent type 23, and tunnel connections open now. */
    final AtomicInteger sessions = new AtomicInteger();
    final AtomicInteger open = new AtomicInteger();
    /** The tunnel server's received types, type-20 payloads and frame bytes both ways. */
    final List<Integer> types = new CopyOnWriteArrayList<>();
    final List<byte[]> packets = new CopyOnWriteArrayList<>();
    final AtomicLong received = new AtomicLong();
    final AtomicLong sent = new AtomicLong();
    /** HTTP request heads received, what the last type 23 carried, the last TLS server name. */
    final List<String> heads = new CopyOnWriteArrayList<>();
    volatile String sessionInfo;
    volatile String serverName;

    private final List<Closeable> listeners = new CopyOnWriteArrayList<>();
    private final List<Closeable> connections = new CopyOnWriteArrayList<>();
    private final Map<String, HttpSession> httpSessions = new ConcurrentHashMap<>();
    private volatile Peer tunnelPeer;

    StubServer() throws IOException {
        listen(BALANCER, PORT);
        listen(TUNNEL, PORT);
    }

    interface Job {
        void run() throws Exception;
    }

    static void start(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    void listen(String host, int port) throws IOException {
        ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(host, port));
        listeners.add(listener);
        start(() -> {
            while (true) {
                Socket socket = listener.accept();
                connections.add(socket);
                start(() -> handle(socket, host.equals(BALANCER)));
            }
        });
    }

    /** Sends a frame to the last tunnel session. */
    void push(int type, Object... fields) throws IOException {
        tunnelPeer.send(type, fields);
    }

    /** Drops every connection, as a server that goes away. */
    void drop() throws IOException {
        for (Closeable connection : connections)
            connection.close();
    }

    @Override
    public void close() throws IOException {
        for (Closeable listener : listeners)
            listener.close();
        drop();
    }

    private void handle(Socket socket, boolean balancer) throws Exception {
        if (tls) {
            SSLSocket secure = (SSLSocket) tls().createSocket(socket, null, socket.getPort(), true);
            secure.setUseClientMode(false);
            secure.startHandshake();
            // Android's TLS provider (Conscrypt, as Robolectric installs it) has the name the
            // client asked for only under its own method.
            Method requested = secure.getSession().getClass().getMethod("getRequestedServerName");
            requested.setAccessible(true);
            serverName = (String) requested.invoke(secure.getSession());
            serve(secure.getInputStream(), secure.getOutputStream(), balancer);
            return;
        }
        PushbackInputStream in = new PushbackInputStream(socket.getInputStream());
        int first = -1;
        socket.setSoTimeout(500);
        try {
            first = in.read();
        } catch (SocketTimeoutException ignored) {
            // The tunnel server speaks first in plain TCP.
        }
        socket.setSoTimeout(0);
        if (first >= 0)
            in.unread(first);
        if (first > 0) {
            String head = StreamUtils.readResponse(in);
            heads.add(head);
            String path = head.split(" ")[1];
            if (path.endsWith(".html") || path.endsWith(".cgi")) {
                HttpSession session = httpSessions.computeIfAbsent(path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.')), token -> {
                    HttpSession created = new HttpSession();
                    start(() -> serve(created.in, created.out, balancer));
                    return created;
                });
                if (path.endsWith(".html"))
                    session.download(socket);
                else
                    session.upload(in);
                return;
            }
            // A raw request sent ahead of the protocol (header_line with no proxy).
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
        }
        serve(in, socket.getOutputStream(), balancer);
    }

    private static javax.net.ssl.SSLSocketFactory tls() throws Exception {
        char[] password = "stubpass".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = StubServer.class.getResourceAsStream("/stub.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context.getSocketFactory();
    }

    private void serve(InputStream in, OutputStream out, boolean balancer) throws Exception {
        Peer peer = new Peer(in, out, !balancer);
        if (balancer) {
            peer.read();
            hellos.incrementAndGet();
            if (!silent)
                peer.send(1, TUNNEL, validSeconds);
            return;
        }
        tunnelPeer = peer;
        open.incrementAndGet();
        try {
            if (!silent)
                peer.send(3, greeting);
            while (true) {
                PacketBuffer packet = peer.read();
                int type = packet.buffer[5];
                types.add(type);
                if (type == 23) {
                    sessions.incrementAndGet();
                    sessionInfo = new String(packet.readBlock()) + " " + new String(packet.readBlock()) + " "
                            + packet.readInt() + " " + new String(packet.readBlock());
                    if (full) {
                        peer.send(14, "Server full");
                    } else if (!silent) {
                        peer.send(7, "stub");
                        peer.send(8, "10.8.0.2,24");
                        peer.send(9, "0.0.0.0,0");
                        peer.send(10, "10.8.0.1");
                        peer.send(11, "1400");
                        peer.send(12);
                    }
                } else if (type == 20) {
                    packet.readInt();
                    byte[] data = packet.readBlock();
                    packets.add(data);
                    if (!silent)
                        peer.send(20, 1, data);
                } else if (type == 24 && !silent) {
                    peer.send(24, "keepalive");
                }
            }
        } finally {
            open.decrementAndGet();
        }
    }

    /** One client of the protocol: the client sends with kind 6 and receives with kind 0. */
    private class Peer {
        final InputStream in;
        final OutputStream out;
        final boolean counted;
        final PacketCipher decryptor = new DefaultPacketCipher();
        final PacketCipher encryptor = new DefaultPacketCipher();

        Peer(InputStream in, OutputStream out, boolean counted) {
            this.in = in;
            this.out = out;
            this.counted = counted;
            decryptor.init(0, 6);
            encryptor.init(1, 0);
        }

        PacketBuffer read() throws IOException {
            PacketBuffer packet = new PacketBuffer();
            StreamUtils.readFully(in, packet.buffer, 0, 8);
            packet.writePos = 8;
            int length = packet.readInt() + 4;
            StreamUtils.readFully(in, packet.buffer, 8, length - 8);
            int[] count = {length - 5 - packet.buffer[4]};
            packet.buffer = decryptor.decrypt(packet.buffer, 5, count);
            packet.readPos = 6;
            if (counted)
                received.addAndGet(length);
            return packet;
        }

        synchronized void send(int type, Object... fields) throws IOException {
            PacketBuffer packet = new PacketBuffer();
            PacketWriter writer = new PacketWriter(packet);
            writer.prepareHeader();
            packet.writeByte((byte) type);
            for (Object field : fields) {
                if (field instanceof Integer)
                    packet.writeInt((Integer) field);
                else if (field instanceof String)
                    packet.writeString((String) field);
                else
                    packet.writeBlock((byte[]) field);
            }
            int[] end = {packet.writePos};
            packet.buffer = encryptor.encrypt(packet.buffer, 5, end);
            packet.writePos = end[0];
            writer.finishPacket(8);
            out.write(packet.buffer, 0, packet.writePos);
            out.flush();
            if (counted)
                sent.addAndGet(packet.writePos);
        }
    }

    /**
     * The HTTP tunnel's two halves for one token: each POST .html gets a response of CHUNK bytes
     * that carries the server's bytes, and the body of the POST .cgi carries the client's.
     */
    private static class HttpSession {
        private InputStream upload;
        private Socket download;
        private int left;

        synchronized void upload(InputStream in) {
            upload = in;
            notifyAll();
        }

        synchronized void download(Socket socket) throws IOException {
            socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + CHUNK + "\r\n\r\n").getBytes());
            download = socket;
            left = CHUNK;
            notifyAll();
        }

        private void pause() throws InterruptedIOException {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (HttpSession.this) {
                    while (upload == null)
                        pause();
                }
                return upload.read(b, off, len);
            }
        };

        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (HttpSession.this) {
                    while (len > 0) {
                        while (left == 0)
                            pause();
                        int n = Math.min(len, left);
                        download.getOutputStream().write(b, off, n);
                        left -= n;
                        off += n;
                        len -= n;
                    }
                }
            }
        };
    }
}
