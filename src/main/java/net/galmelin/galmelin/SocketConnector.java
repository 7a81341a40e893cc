package net.galmelin.galmelin;

import com.tunnel.ssl.TunnelSslSocketFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens a TLS connection to host:port, optionally through an HTTP CONNECT proxy. The resulting
 * socket comes from the factory.
 */
public class SocketConnector {
	private Socket socket;
	private String targetHost;
	private int targetPort;
	String tlsHost;
	boolean useTls = false;
	boolean useTlsHost = false;
	int tlsPort;
	private String host;
	HttpsURLConnection httpsConnection;
	private int port;
	SocketProtector protector;
	Socket proxySocket;
	private boolean usingProxy = false;

	public SocketConnector(String host, int port) {
		this.host = host;
		this.port = port;
		this.targetHost = host;
		this.targetPort = port;
	}

	private void openHttps(String host, int port, SSLSocketFactory factory) throws IOException {
		this.httpsConnection = (HttpsURLConnection) new URL("https", host, port, "/").openConnection();
		this.httpsConnection.setHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String host, SSLSession sslSession) {
				return true;
			}
		});
		this.httpsConnection.setSSLSocketFactory(factory);
		this.httpsConnection.connect();
	}

	public Socket getSocket() {
		return this.socket;
	}

	/**
	 * There are three modes. useTlsHost runs an HTTPS handshake to tlsHost:tlsPort. useTls alone
	 * runs HTTPS to the target. Otherwise a plain SSL handshake is made.
	 */
	public void connect(int timeout) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		TunnelSslSocketFactory factory = new TunnelSslSocketFactory();
		if (this.usingProxy) {
			this.proxySocket = SocketChannel.open().socket();
			if (this.protector != null) {
				this.protector.protect(this.proxySocket);
			}
			// CONNECT names the real host, while the socket connects to the proxy set by setProxy.
			String request = String.format("CONNECT %s:%s HTTP/1.1\r\nHost: %s\r\n", this.host, this.port, this.host) + "\r\n";
			this.proxySocket.connect(new InetSocketAddress(this.targetHost, this.targetPort), timeout);
			this.proxySocket.setSoTimeout(timeout);
			this.proxySocket.getOutputStream().write(request.getBytes());
			// The proxy must accept before any TLS bytes are sent.
			TunnelClient.checkHttpResponse(this.proxySocket.getInputStream());
			this.proxySocket.setSoTimeout(5000);
			factory.setBaseSocket(this.proxySocket);
			if (!this.useTls || this.useTlsHost) {
				if (this.useTlsHost) {
					openHttps(this.tlsHost, this.tlsPort, factory);
				} else {
					((SSLSocket) factory.createSocket(this.proxySocket, this.targetHost, this.targetPort, true)).startHandshake();
				}
			} else {
				openHttps(this.targetHost, this.targetPort, factory);
			}
		} else if (!this.useTls || this.useTlsHost) {
			if (this.useTlsHost) {
				// The factory gets the real target while the URL names tlsHost.
				factory.setHost(this.targetHost);
				factory.setPort(this.targetPort);
				openHttps(this.tlsHost, this.tlsPort, factory);
			} else {
				((SSLSocket) factory.createSocket(this.targetHost, this.targetPort)).startHandshake();
			}
		} else {
			openHttps(this.targetHost, this.targetPort, factory);
		}
		this.socket = factory.getSocket();
	}

	/**
	 * The proxy replaces the connect target; host and port stay for CONNECT.
	 */
	public void setProxy(String host, int port) {
		this.usingProxy = true;
		this.targetHost = host;
		this.targetPort = port;
	}
}
