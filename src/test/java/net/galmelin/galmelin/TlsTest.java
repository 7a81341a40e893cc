/*
 * Runs sessions in connection_mode 2 with StubServer speaking TLS, directly and through StubProxy,
 * and checks the TLS server name the server recorded. The silent-proxy timeout from ProxyTest is
 * run again in this mode. host_header changes that server name from none to its own value.
 */
package net.galmelin.galmelin;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: TLS mode, direct, through a proxy, and with host_header as the TLS host. */
@RunWith(RobolectricTestRunner.class)
public class TlsTest {

    @Test
    public void connectsOverTls() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            server.tls = true;
            host.set("connection_mode", 2);
            host.connected();
            TrafficTest.roundTrip(host, 80);
            // Dialling an IP address sends no server name, since TLS server names cannot be IP
            // literals.
            assertEquals(null, server.serverName);
        }
    }

    @Test
    public void connectsOverTlsThroughTheProxy() throws Exception {
        try (StubServer server = new StubServer(); StubProxy proxy = new StubProxy(); AndroidHost host = new AndroidHost()) {
            server.tls = true;
            host.set("connection_mode", 2);
            host.viaProxy();
            host.connected();
            TrafficTest.roundTrip(host, 80);
            // Through the proxy, each CONNECT carries a Host line equal to its target address. In
            // plain TCP with no host_header, ProxyTest shows no Host line at all.
            assertEquals(Arrays.asList("CONNECT 127.0.0.1:18080 HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n",
                    "CONNECT 127.0.0.2:18080 HTTP/1.1\r\nHost: 127.0.0.2\r\n\r\n"), proxy.heads);
        }
    }

    @Test
    public void silentProxyTimesOutTheAttempt() throws Exception {
        try (AndroidHost host = new AndroidHost()) {
            // TLS mode takes the same timeout path as plain TCP behind a silent proxy.
            host.set("connection_mode", 2);
            ProxyTest.silentProxyTimesOut(host);
        }
    }

    @Test
    public void hostHeaderNamesTheTlsHost() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            server.tls = true;
            host.set("connection_mode", 2);
            host.set("host_header", "tls.example.com");
            host.connected();
            // host_header becomes the server name the TLS server sees.
            assertEquals("tls.example.com", server.serverName);
        }
    }
}
