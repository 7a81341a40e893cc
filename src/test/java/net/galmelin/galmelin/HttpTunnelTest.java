package net.galmelin.galmelin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the HTTP tunnel, direct, with its Host settings, and through proxies. */
@RunWith(RobolectricTestRunner.class)
public class HttpTunnelTest {

    /** Asserts that every request head the stand-in got has the request line's start and the Host. */
    static void assertHeads(Iterable<String> heads, String requestLine, String hostHeader) {
        for (String head : heads) {
            assertTrue(head, head.startsWith(requestLine) && head.contains("\r\nHost: " + hostHeader + "\r\n"));
        }
    }

    @Test
    public void connectsOverTheHttpTunnel() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            host.set("connection_mode", 1);
            host.connected();
            TrafficTest.roundTrip(host, 100);
            assertHeads(server.heads.subList(0, 2), "POST /", "127.0.0.1");
            assertHeads(server.heads.subList(2, server.heads.size()), "POST /", "127.0.0.2");
            assertTrue(server.heads.get(1), server.heads.get(1).contains(".cgi HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 100000000\r\n"));
        }
    }

    @Test
    public void customUrlNamesTheHost() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            host.set("connection_mode", 1);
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
