package net.galmelin.galmelin;

import android.util.Log;

import com.tunnel.common.StreamUtils;
import com.tunnel.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;

import net.galmelin.galmelin.HttpHeaders.Header;

/**
 * Carries a byte stream over two HTTP POST connections, download and upload. Both paths use the
 * same random token.
 */
public class HttpTunnel {
    private String token = tokenGenerator.nextToken();
    private String connectHost;
    private int connectPort;
    private DownloadStream inStream;
    private UploadStream outStream;
    private String host;
    private int port;
    private int connectTimeout = 30000;
    private Socket uploadSocket;
    private SocketProtector protector;
    private Socket downloadSocket;
    private static TokenGenerator tokenGenerator;
    public String hostOverride = "";
    private boolean useCustomEndpoint = false;
    private boolean useDefaultPort = true;

    static {
        // Set once at class load, before any instance exists.
        System.setProperty("http.keepAlive", "false");
        tokenGenerator = new TokenGenerator();
    }

    public HttpTunnel(String host, int port, SocketProtector protector) {
        this.host = host;
        this.port = port;
        this.connectHost = host;
        this.connectPort = port;
        this.protector = protector;
    }

    /**
     * Each body is read to its declared length, then a new POST replaces the previous socket.
     */
    private void sendDownloadRequest() throws IOException {
        String path = "/" + this.token + ".html";
        // In this mode the request line holds an absolute URI, and the socket goes to the separate
        // endpoint.
        if (this.useCustomEndpoint) {
            path = "http://" + this.host;

            if(!useDefaultPort)
               path += ":" + this.port;

            path += "/" + this.token + ".html";
        }
        String req = String.format("POST %s HTTP/1.1\r\n", path);
        HttpHeaders headers = new HttpHeaders();
        // A non-empty hostOverride replaces the Host header only, not the request URI.
        String hostHeader = this.hostOverride.equals("") ? this.host : this.hostOverride;
        headers.addHeader(new Header("Host", hostHeader));

        headers.addHeader(new Header("Content-Length", "0"));

        headers.addHeader(new Header("Connection", "close"));

        req += headers.build();

        Log.d("TAG_DOWN", req);

        try {
            this.downloadSocket.close();
        } catch (Exception ignored) {
        }
        this.downloadSocket = SocketChannel.open().socket();

        if (this.protector != null) {
            this.protector.protect(this.downloadSocket);
        }
        SocketAddress remoteDest = new InetSocketAddress(this.connectHost, this.connectPort);
        this.downloadSocket.connect(remoteDest, this.connectTimeout);
        // Short timeout while sending, then 60 s for the response headers.
        this.downloadSocket.setSoTimeout(5000);
        this.downloadSocket.setKeepAlive(true);
        this.downloadSocket.getOutputStream().write(req.getBytes());
        this.downloadSocket.getOutputStream().flush();

        this.downloadSocket.setSoTimeout(60000);

        int size = HttpResponse.parse(StreamUtils.readResponse(this.downloadSocket.getInputStream())).getContentLength();
        // A missing or zero Content-Length is an error and leaves remaining unchanged.
        if (size <= 0) {
            size = -1;
        }
        if (size == -1) {
            throw new IOException();
        }
        this.inStream.remaining = size;
    }

    private void sendUploadRequest() throws IOException {
        String path = "/" + this.token + ".cgi";
        if (this.useCustomEndpoint) {
            path = "http://" + this.host;

            if(!useDefaultPort)
                path += ":" + this.port;

            path += "/" + this.token + ".cgi";

        }
        String req = String.format("POST %s HTTP/1.1\r\n", path);
        HttpHeaders headers = new HttpHeaders();
        String hostHeader = this.hostOverride.equals("") ? this.host : this.hostOverride;
        headers.addHeader(new Header("Host", hostHeader));

        // The declared length matches remaining below; after that many bytes the next write opens
        // a new POST.
        headers.addHeader(new Header("Content-Length", 100000000 + ""));

        headers.addHeader(new Header("Connection", "close"));

        req += headers.build();

        Log.d("TAG_UP", req);

        try {
            this.uploadSocket.close();
        } catch (Exception ignored) {
        }
        this.uploadSocket = SocketChannel.open().socket();

        if (this.protector != null) {
            this.protector.protect(this.uploadSocket);
        }
        SocketAddress remoteDest = new InetSocketAddress(this.connectHost, this.connectPort);
        this.uploadSocket.connect(remoteDest, this.connectTimeout);
        this.uploadSocket.setKeepAlive(true);
        this.uploadSocket.getOutputStream().write(req.getBytes());
        this.uploadSocket.getOutputStream().flush();
        this.outStream.remaining = 100000000;
    }

    public void start() throws IOException {
        startWithTimeout(this.connectTimeout);
    }

    /**
     * Only the download leg starts here; the upload opens on the first write.
     */
    public void startWithTimeout(int timeout) throws IOException {
        this.connectTimeout = timeout;
        this.inStream = new DownloadStream();
        this.outStream = new UploadStream();
        sendDownloadRequest();
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Only the connect target changes; host still feeds the Host header and URI.
     */
    public void setEndpoint(String host, int port) {
        this.useCustomEndpoint = true;
        this.connectHost = host;
        this.connectPort = port;
    }

    public InputStream getInputStream() {
        return this.inStream;
    }

    public OutputStream getOutputStream() {
        return this.outStream;
    }

    void closeSockets() {
        try {
            this.downloadSocket.close();
        } catch (Exception ignored) {
        }
        try {
            this.uploadSocket.close();
        } catch (Exception ignored) {
        }
    }

    public static final class TokenGenerator {
        private SecureRandom random = new SecureRandom();

        /**
         * 130 random bits in base 32 give at most 26 characters.
         */
        public String nextToken() {
            return new BigInteger(130, this.random).toString(32);
        }
    }

    class DownloadStream extends InputStream {
        /**
         * -1 means end of stream; 0 means the current body is used up.
         */
        int remaining = -1;

        public void close() {
            HttpTunnel.this.closeSockets();
        }

        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
        }

        public int read(byte[] buffer) throws IOException {
            return read(buffer, 0, buffer.length);
        }

        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (this.remaining == -1) {
                return -1;
            }
            if (this.remaining == 0) {
                HttpTunnel.this.sendDownloadRequest();
                return read(buffer, offset, length);
            }
            // Caps reads to the current body, so bytes of the next response are never mixed in.
            int req = this.remaining <= length ? this.remaining : length;
            InputStream bs = HttpTunnel.this.downloadSocket.getInputStream();
            int ret = bs.read(buffer, offset, req);

            if (ret != -1)
                this.remaining -= ret;
            return ret;
        }
    }

    class UploadStream extends OutputStream {
        int remaining = 0;

        public void close() {
            HttpTunnel.this.closeSockets();
        }

        public void flush() throws IOException {
            if (HttpTunnel.this.uploadSocket != null)
                HttpTunnel.this.uploadSocket.getOutputStream().flush();
        }

        public void write(int n) throws IOException {
            write(new byte[]{(byte) n}, 0, 1);
        }

        public void write(byte[] buffer) throws IOException {
            write(buffer, 0, buffer.length);
        }

        /**
         * Each write is flushed at once.
         */
        public void write(byte[] buffer, int offset, int count) throws IOException {
            if (this.remaining == 0) {
                HttpTunnel.this.sendUploadRequest();
                write(buffer, offset, count);
                return;
            }
            int req = this.remaining;
            if (this.remaining > count) {
                req = count;
            }
            HttpTunnel.this.uploadSocket.getOutputStream().write(buffer, offset, req);
            flush();
            this.remaining -= req;
        }
    }
}
