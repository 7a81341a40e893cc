/*
 * Checks plain-TCP sessions behind an HTTP proxy: the CONNECT heads StubProxy records, with and
 * without a Host line. Other tests cover the raw header_line request sent straight to the server,
 * a refusing proxy and a silent proxy. checkHttpProxyReply is also tested on its own with a 200
 * reply and a 407 reply. silentProxyTimesOut is shared with TlsTest so both modes hit the same
 * timeout path.
 */
package net.galmelin.galmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.inddev.gulfvpn.free.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 5: plain TCP through an HTTP proxy, the Host header and the raw header_line request. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {

    /** Points the profile at a proxy that takes the connection and never answers: the attempt times out. */
    static void silentProxyTimesOut(AndroidHost host) throws Exception {
        // accept is never called, so the connection opens but nothing is ever read or answered,
        // and the client's read can only time out.
        try (ServerSocket proxy = new ServerSocket()) {
            // Lets the address and port bind again straight after an earlier socket on them
            // closed.
            proxy.setReuseAddress(true);
            proxy.bind(new InetSocketAddress(StubProxy.HOST, StubServer.PORT));
            host.viaProxy();
            host.connect();
            // Waits up to 45 s because the connection timeout has to expire first.
            host.waitFor(45, () -> host.notification().equals("Reconnecting"));
            assertEquals("Connection Timeout", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void connectsThroughTheProxyWithTheHostHeader() throws Exception {
        try (StubServer server = new StubServer(); StubProxy proxy = new StubProxy(); AndroidHost host = new AndroidHost()) {
            host.viaProxy();
            host.set("host_header", "front.example.com");
            host.connected();
            TrafficTest.roundTrip(host, 40);
            // One CONNECT per server address. The target keeps the real address and port, and
            // host_header only fills the Host line.
            assertEquals(Arrays.asList("CONNECT 127.0.0.1:18080 HTTP/1.1\r\nHost: front.example.com\r\n\r\n",
                    "CONNECT 127.0.0.2:18080 HTTP/1.1\r\nHost: front.example.com\r\n\r\n"), proxy.heads);
        }
    }

    @Test
    public void headerLineSendsTheRawRequestToTheServerItself() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            // With header_line on, host_header is sent as a raw request with each [crlf] turned
            // into CRLF.
            host.set("header_line", "1");
            host.set("host_header", "GET / HTTP/1.1[crlf]Host: front.example.com[crlf]Upgrade: websocket[crlf][crlf]");
            host.connected();
            String raw = "GET / HTTP/1.1\r\nHost: front.example.com\r\nUpgrade: websocket\r\n\r\n";
            // The server gets the raw text once per connection, two in all, with no proxy in
            // between.
            assertEquals(Arrays.asList(raw, raw), server.heads);
        }
    }

    @Test
    public void refusingProxyFailsTheAttempt() throws Exception {
        // No StubServer runs, so the proxy has nothing to reach and the attempt fails.
        try (StubProxy proxy = new StubProxy(); AndroidHost host = new AndroidHost()) {
            host.viaProxy();
            host.connect();
            host.waitFor(() -> host.notification().equals("Reconnecting"));
            // Without host_header the CONNECT has no Host line, and the attempt stops after the
            // first address.
            assertEquals(Arrays.asList("CONNECT 127.0.0.1:18080 HTTP/1.1\r\n\r\n"), proxy.heads);
            // While reconnecting, the screen still shows Disconnected.
            assertEquals("Disconnected", host.text(R.id.status));
        }
    }

    @Test
    public void silentProxyTimesOutTheAttempt() throws Exception {
        try (AndroidHost host = new AndroidHost()) {
            silentProxyTimesOut(host);
        }
    }

    @Test
    public void proxyReplyOtherThan200IsAnError() throws Exception {
        InputStream ok = new ByteArrayInputStream("HTTP/1.1 200 Connection established\r\n\r\ntunnel".getBytes());
        // After a 200 reply the stream is left just past the blank line, so the next byte is the
        // 't' of "tunnel".
        TunnelConnection.checkHttpProxyReply(ok);
        assertEquals('t', ok.read());
        try {
            // A 407 reply must throw. The message is the error prefix followed by the reason
            // phrase.
            TunnelConnection.checkHttpProxyReply(new ByteArrayInputStream("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes()));
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP Proxy Error: Proxy Authentication Required"));
        }
    }
}
