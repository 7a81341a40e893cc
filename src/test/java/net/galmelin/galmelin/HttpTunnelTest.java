/*
 * Runs sessions in connection_mode 1 and checks the request heads that StubServer or StubProxy
 * captured. assertHeads requires each head to start with a given request line and carry an exact
 * Host line. Across the tests, the profile keys http_custom_url, resolve_server_host, host_header
 * and reverse_proxy decide which name appears as Host and in the URL. One test builds an
 * HttpTunnel by hand and moves a keepalive packet through its streams a byte at a time.
 */
package net.galmelin.galmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tunnel.common.DefaultPacketCipher;
import com.tunnel.common.PacketCipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the HTTP tunnel, direct, with its Host settings, and through proxies. */
@RunWith(RobolectricTestRunner.class)
public class HttpTunnelTest {

    /** Asserts that every request head the stand-in got has the request line's start and the Host. */
    static void assertHeads(Iterable<String> heads, String requestLine, String hostHeader) {
        // An empty list passes without checking anything.
        for (String head : heads) {
            assertTrue(head, head.startsWith(requestLine) && head.contains("\r\nHost: " + hostHeader + "\r\n"));
        }
    }

    @Test
    public void connectsOverTheHttpTunnel() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            host.set("connection_mode", 1);
            host.connected();
            // A 100-byte round trip makes sure later requests reach the second address before the
            // heads are read.
            TrafficTest.roundTrip(host, 100);
            assertHeads(server.heads.subList(0, 2), "POST /", "127.0.0.1");
            assertHeads(server.heads.subList(2, server.heads.size()), "POST /", "127.0.0.2");
            // In the second request, the line ending in .cgi must be followed directly by the Host
            // line and then Content-Length 100000000.
            assertTrue(server.heads.get(1), server.heads.get(1).contains(".cgi HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 100000000\r\n"));
        }
    }

    /**
     * Byte-at-a-time streams could stall forever if a byte went missing, so the test is given a 30
     * s timeout.
     */
    @Test(timeout = 30000)
    public void singleByteReadsAndWritesCarryTheBytes() throws Exception {
        try (StubServer server = new StubServer()) {
            HttpTunnel tunnel = new HttpTunnel(StubServer.TUNNEL, StubServer.PORT, null);
            tunnel.start();
            PacketBuffer greeting = new PacketBuffer(8);
            // Eight single-byte reads fill the buffer, and the header read from them must be 3.
            for (int i = 0; i < 8; i++)
                greeting.buffer[i] = (byte) tunnel.getInputStream().read();
            assertEquals(3, greeting.peekHeader());

            // Builds a keepalive packet by hand: header space first, then type byte 24.
            PacketBuffer keepalive = new PacketBuffer(100);
            PacketWriter writer = new PacketWriter(keepalive);
            writer.prepareHeader();
            keepalive.writeByte((byte) 24);
            PacketCipher cipher = new DefaultPacketCipher();
            // Mode 1 encrypts, and kind 6 selects the keyed cipher, not the pass-through kind 0.
            cipher.init(1, 6);
            // A one-element array, because encrypt takes the end index through it and returns the
            // new end the same way. Encryption starts at offset 5, leaving the header bytes
            // untouched.
            int[] end = {keepalive.writePos};
            keepalive.buffer = cipher.encrypt(keepalive.buffer, 5, end);
            keepalive.writePos = end[0];
            writer.finishPacket(8);
            // Writes one byte per call to exercise the single-byte write path.
            for (int i = 0; i < keepalive.writePos; i++)
                tunnel.getOutputStream().write(keepalive.buffer[i]);
            // Polls until the server has decoded a packet of type 24.
            while (!server.types.contains(24))
                Thread.sleep(20);
            tunnel.closeSockets();
        }
    }

    @Test
    public void customUrlNamesTheHost() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            host.set("connection_mode", 1);
            // With resolve_server_host on, http_custom_url becomes the Host on every request.
            host.set("resolve_server_host", "1");
            host.set("http_custom_url", "cdn.example.com");
            host.connected();
            assertHeads(server.heads, "POST /", "cdn.example.com");
        }
    }

    @Test
    public void hostHeaderOverridesTheHost() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            host.set("connection_mode", 1);
            host.set("http_custom_url", "cdn.example.com");
            // With both http_custom_url and host_header set, each head carries host_header as
            // Host.
            host.set("host_header", "front.example.com");
            host.connected();
            assertHeads(server.heads, "POST /", "front.example.com");
        }
    }

    @Test
    public void reverseProxyIsNamedInTheUrl() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            host.set("connection_mode", 1);
            host.viaProxy();
            host.set("reverse_proxy", "1");
            host.connected();
            assertHeads(server.heads, "POST http://127.0.0.3/", "127.0.0.3");
        }
    }

    @Test
    public void forwardProxyGetsTheServersUrl() throws Exception {
        try (StubServer server = new StubServer(); StubProxy proxy = new StubProxy(); AndroidHost host = new AndroidHost()) {
            server.listen(StubServer.BALANCER, 80);
            server.listen(StubServer.TUNNEL, 80);
            host.set("connection_mode", 1);
            host.viaProxy();
            host.connected();
            TrafficTest.roundTrip(host, 100);
            assertHeads(proxy.heads.subList(0, 2), "POST http://127.0.0.1/", "127.0.0.1");
            assertHeads(proxy.heads.subList(2, proxy.heads.size()), "POST http://127.0.0.2/", "127.0.0.2");
        }
    }
}
