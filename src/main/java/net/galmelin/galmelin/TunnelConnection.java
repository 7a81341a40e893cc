/*
 * Opens the byte streams to the server according to the settings in VpnConfig.json, using one of
 * three modes chosen by connection_mode: a plain socket with an optional HTTP CONNECT or custom
 * request, an HttpTunnel, or a SocketConnector. connect must run before the getters, which return
 * null until then. getSocket stays null in the HttpTunnel mode, and an unknown mode leaves all
 * three null.
 */
package net.galmelin.galmelin;

import android.util.Log;

import com.tunnel.common.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class TunnelConnection {
    /**
     * These values match the connection_mode setting; a missing setting reads as 0, plain TCP.
     */
    final int modeTcp = 0;
    final int modeHttpTunnel = 1;
    final int modeTls = 2;
    private InputStream input;
    private OutputStream output;
    private Socket socket;
    /**
     * Used for connecting and for reading the proxy reply; after the handshake, the read timeout
     * drops to 5000 ms.
     */
    private final int timeoutMs = 30000;
    private final VpnConfig config;
    private SocketProtector protector = null;

    public TunnelConnection(VpnConfig config, SocketProtector protector) {
        this.config = config;
        this.protector = protector;
    }

    /**
     * Any parse failure keeps code at -1, so only a 200 status passes. Example: "HTTP/1.1 403
     * Forbidden" throws with message "Forbidden" plus whatever follows it, since message runs to
     * the end of the reply.
     */
    static void checkHttpProxyReply(InputStream in) throws IOException {
        String reply = StreamUtils.readResponse(in);
        Log.d("TAG", reply);
        int code = -1;
        String message = "unknown reason";
        try {
            String[] split = reply.split("\r\n");
            // i and j bracket the status code on the status line: "HTTP/1.1 200 OK" gives code 200.
            int i = split[0].indexOf(' ');
            int j = reply.indexOf(' ', i + 1);
            code = Integer.parseInt(reply.substring(i + 1, j));
            message = reply.substring(j + 1);
        } catch (Exception e) {
        }
        if (code != 200)
            throw new IOException("HTTP Proxy Error: " + message);
    }

    public void connect() throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        // optInt and optString return 0 and "" for missing keys, so an empty config means mode 0
        // with no proxy.
        JSONObject json = new JSONObject(config.json);
        final int mode = json.optInt("connection_mode");
        String host = json.optString("server_host");
        final int port = json.optInt("server_port");
        String proxy = json.optString("proxy_host");
        int proxyPort = json.optInt("proxy_port");
        final boolean reverseProxy = json.optString("reverse_proxy").equals("true") || json.optString("reverse_proxy").equals("1");
        boolean useProxy = !proxy.trim().equals("");
        String customHost = json.optString("host_header").trim();
        boolean useHeaderLine = json.optString("header_line").equals("1");
        boolean resolveFirst = json.optString("resolve_server_host").equals("1");
        String customUrl = json.optString("http_custom_url").trim();
        switch (mode) {
            case modeTcp: {
                // Created unconnected so it can be protected before connect, which keeps its
                // traffic out of the VPN.
                socket = SocketChannel.open().socket();
                if (protector != null)
                    protector.protect(socket);
                // With header_line set and no proxy, the server itself receives the request and
                // must answer 200.
                if (useHeaderLine && !useProxy) {
                    proxy = host;
                    proxyPort = port;
                    useProxy = true;
                }
                if (useProxy) {
                    String request = "";
                    // Example: host server.example and port 443 give "CONNECT server.example:443
                    // HTTP/1.1" followed by a blank line.
                    if (customHost.trim().equals("")) {
                        request += String.format("CONNECT %s:%s HTTP/1.1\r\n", host, port);
                        request += "\r\n";
                    } else {
                        if (useHeaderLine) {
                            customHost = customHost.trim();
                            // The host_header text becomes the whole request, with each "[crlf]"
                            // replaced by a CR LF pair.
                            request = customHost.replace("[crlf]", "\r\n");
                        } else {
                            request += String.format("CONNECT %s:%s HTTP/1.1\r\n", host, port);
                            request += "Host: " + customHost;
                            request += "\r\n\r\n";
                        }
                    }

                    socket.connect(new InetSocketAddress(proxy, proxyPort), timeoutMs);
                    socket.setSoTimeout(timeoutMs);
                    socket.getOutputStream().write(request.getBytes());

                    checkHttpProxyReply(socket.getInputStream());
                    // Sets a shorter read timeout for the tunnel traffic that follows.
                    socket.setSoTimeout(5000);
                } else {
                    socket.connect(new InetSocketAddress(host, port), timeoutMs);
                    socket.setSoTimeout(5000);
                }
                input = socket.getInputStream();
                output = socket.getOutputStream();
                break;
            }
            case modeHttpTunnel: {
                String resolvedHost = host;
                // Looks up the address first and hands HttpTunnel the numeric address.
                if (resolveFirst) {
                    InetAddress serverAddress = InetAddress.getByName(host);
                    resolvedHost = serverAddress.getHostAddress();
                }
                HttpTunnel tunnel = new HttpTunnel(resolvedHost, port, protector);
                if (useProxy) {
                    // With reverse_proxy, the tunnel is built for the proxy and the original,
                    // unresolved host becomes its endpoint; otherwise the server keeps the tunnel
                    // and the proxy becomes the endpoint.
                    if (reverseProxy) {
                        tunnel = new HttpTunnel(proxy, proxyPort, protector);
                        tunnel.setEndpoint(host, port);
                    } else {
                        tunnel.setEndpoint(proxy, proxyPort);
                    }
                }

                if (!customUrl.trim().equals(""))
                    tunnel.setHost(customUrl);
                if (!customHost.trim().equals(""))
                    tunnel.hostOverride = customHost;

                tunnel.start();
                input = tunnel.getInputStream();
                output = tunnel.getOutputStream();
                break;
            }
            case modeTls:
                // initialize a connection
                SocketConnector client = new SocketConnector(host, port);
                client.protector = protector;

                // set proxy
                if (useProxy)
                    client.setProxy(proxy, proxyPort);

                if (!customHost.trim().equals("")) {
                    client.useTlsHost = true;
                    client.tlsHost = customHost;
                    // Uses port 80 whatever server_port says.
                    client.tlsPort = 80;
                }

                // connect

                client.connect(timeoutMs);

                socket = client.getSocket();
                // Protection happens after connecting here, unlike TCP mode; ControlClient's
                // connection has no protector.
                if (protector != null)
                    protector.protect(socket);

                input = socket.getInputStream();
                output = socket.getOutputStream();
                break;
        }
    }

    public Socket getSocket() {
        return socket;
    }

    public InputStream getInput() {
        return input;
    }

    public OutputStream getOutput() {
        return output;
    }


}
