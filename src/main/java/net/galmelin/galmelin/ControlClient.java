package net.galmelin.galmelin;

import com.tunnel.common.DefaultPacketCipher;
import com.tunnel.common.PacketCipher;
import com.tunnel.common.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a server string over a short-lived encrypted control session and caches it until the
 * expiry the response carries.
 */
public class ControlClient {
    private InputStream input;
    private PacketCipher encryptor;
    private PacketCipher decryptor;
    private OutputStream output;

    private final int headerLength = 8;
    int[] inLength = new int[1];
    private final int maxPacketSize = 262144;
    int[] outLength = new int[1];
    private final String serverHost;
    TunnelConnection session;
    private Socket socket;

    private final String transport = "ANY|TORRENT";

    private String cachedServer = "";
    /**
     * Zero means expired, so the first getServer call always sends a request.
     */
    private long expiresAt = 0;




    public ControlClient(String serverHost) {
        this.serverHost = serverHost;
    }

    /**
     * Frame layout is a 4-byte length, a pad-length byte at offset 4, then ciphertext and random
     * padding. For example, writePos 40 and pad 11 decrypt 24 bytes from offset 5. A null result
     * leaves the buffer as received.
     */
    private void decryptPayload(PacketBuffer buff, int payloadSize) {
        if (this.decryptor != null) {

            byte padLen = buff.buffer[4];
            this.inLength[0] = (buff.writePos - 5) - padLen;
            byte[] decrypted = this.decryptor.decrypt(buff.buffer, 5, this.inLength);
            if (decrypted != null) {
                buff.buffer = decrypted;
                buff.writePos = this.inLength[0] + 5;
            }

        }
    }

    private void sendPacket(PacketWriter writer) throws IOException {
        encryptPacket(writer);
        this.output.write(writer.packet.buffer, 0, writer.packet.writePos);
        this.output.flush();
    }

    /**
     * Encryption runs before finishPacket, so the length, pad byte and padding stay outside the
     * ciphertext. Padding to 8 matches the multiple-of-8 check in receivePacket.
     */
    private void encryptPacket(PacketWriter writer) {
        if (this.encryptor != null) {
            this.outLength[0] = writer.packet.writePos;
            writer.packet.buffer = this.encryptor.encrypt(writer.packet.buffer, 5, this.outLength);
            writer.packet.writePos = this.outLength[0];
        }
        writer.finishPacket(8);
    }

    private boolean isExpired() {
        return System.currentTimeMillis() >= this.expiresAt;
    }

    private void sendHello() throws IOException {
        PacketBuffer buff = new PacketBuffer(100);
        PacketWriter writer = new PacketWriter(buff);
        writer.prepareHeader();
        // Message type 1, followed by the transport string.
        buff.writeByte((byte) 1);
        buff.writeString(transport);
        sendPacket(writer);
    }

    /**
     * This changes the caller's conf.json in place by adding server_host.
     */
    private void openSession(VpnConfig conf) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        JSONObject json = new JSONObject(conf.json);
        json.put("server_host", this.serverHost);
        conf.json = json.toString();
        this.session = new TunnelConnection(conf, null);
        this.session.connect();
        this.socket = this.session.getSocket();
        this.input = this.session.getInput();
        this.output = this.session.getOutput();
    }

    /**
     * Each direction gets its own cipher instance.
     */
    private void initCiphers() {
        this.decryptor = new DefaultPacketCipher();
        this.decryptor.init(0, 0);
        this.encryptor = new DefaultPacketCipher();
        this.encryptor.init(1, 6);
    }

    /**
     * Only type 1 is parsed; any other type returns an empty string. Exceptions are logged and
     * rethrown.
     */
    private String readResponse() throws IOException {
        PacketBuffer buff = new PacketBuffer();
        String server = "";
        try {
            this.socket.setSoTimeout(30000);
        } catch (Exception ignored) {
        }
        try {
            receivePacket(buff);
            switch (buff.peekHeader() & 255) {
                case 1:
                    buff.readInt();
                    buff.readByte();
                    buff.readByte();
                    server = new String(buff.readBlock());
                    // The lifetime is in seconds; 3600 gives one hour from now.
                    this.expiresAt = buff.readInt() * 1000L + System.currentTimeMillis();
                    break;
            }
            return server;
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw e;
        }
    }

    public String getServer(VpnConfig conf) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        // Refetches when nothing is cached or the lifetime has passed.
        if (cachedServer.equals("") || isExpired()) {
            cachedServer = requestServer(conf);
        }
        return cachedServer;
    }

    /**
     * The length field does not count its own 4 bytes. Length 36 gives 36 + 4 - 8 = 32 more bytes
     * after the 8-byte header, 40 in all.
     */
    public PacketBuffer receivePacket(PacketBuffer buff) throws IOException {
        buff.reset();
        StreamUtils.readFully(this.input, buff.buffer, buff.writePos, headerLength);
        buff.writePos += headerLength;
        int len = (buff.buffer[3] & 255) | ((buff.buffer[2] << 8) & 65280) | ((buff.buffer[0] << 24) & -16777216) | ((buff.buffer[1] << 16) & 16711680);
        if (len < 5 || len > maxPacketSize) {
            throw new IOException("Corrupt packet received");
        }
        int payloadLength = (len + 4) - headerLength;
        // Grows the buffer and keeps the header bytes already read.
        if (buff.writePos + payloadLength > buff.buffer.length) {
            byte[] newBuffer = new byte[(buff.writePos + payloadLength)];
            System.arraycopy(buff.buffer, 0, newBuffer, 0, buff.writePos);
            buff.buffer = newBuffer;
        }
        if (payloadLength % 8 != 0) {
            throw new IOException("Corrupt packet received");
        }
        if (payloadLength > 0) {
            StreamUtils.readFully(this.input, buff.buffer, buff.writePos, payloadLength);
            buff.writePos += payloadLength;
        }
        decryptPayload(buff, payloadLength);
        return buff;
    }

    /**
     * expiresAt is left as is; the empty string alone forces the next fetch.
     */
    public void clearCache() {
        this.cachedServer = "";
    }

    /**
     * Every call opens a fresh session and closes it in finally, whatever the outcome. Close
     * errors are ignored.
     */
    public String requestServer(VpnConfig conf) throws IOException, KeyManagementException, NoSuchAlgorithmException, JSONException {
        try {
            openSession(conf);
            initCiphers();
            sendHello();
            return readResponse();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw e;
        } finally {
            try {
                this.socket.close();
            } catch (Exception ignored) {
            }
            try {
                this.input.close();
            } catch (Exception ignored) {
            }
            try {
                this.output.close();
            } catch (Exception ignored) {
            }
        }
    }
}
