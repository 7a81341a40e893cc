package com.tunnel.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the outside library's TLS socket factory (no registry serves it): the JDK's TLS,
 * accepting any certificate. With setBaseSocket the session runs over that connected socket; with
 * setHost/setPort the bytes go there while the handshake names the host it is given. getSocket()
 * gives the TLS socket that was made last.
 */
public class TunnelSslSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory tls;
    private Socket baseSocket;
    private String host;
    private int port;
    private Socket socket;

    public TunnelSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        tls = context.getSocketFactory();
    }

    public void setBaseSocket(Socket socket) {
        baseSocket = socket;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Socket getSocket() {
        return socket;
    }

    /** The unconnected socket HttpsURLConnection connects: it goes to setHost/setPort, or nowhere over a base socket. */
    @Override
    public Socket createSocket() {
        // The JDK's SocketFactory.createSocket() throws SocketException for unconnected sockets.
        // This returns a plain socket whose connect does nothing while a base socket is set.
        return new Socket() {
            @Override
            public void connect(SocketAddress endpoint, int timeout) throws IOException {
                if (baseSocket == null)
                    super.connect(host == null ? endpoint : new InetSocketAddress(host, port), timeout);
            }
        };
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return socket = tls.createSocket(baseSocket == null ? s : baseSocket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return socket = tls.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return socket = tls.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return socket = tls.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return socket = tls.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return tls.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return tls.getSupportedCipherSuites();
    }
}
