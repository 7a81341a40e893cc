/*
 * Runs one VPN tunnel session over an encrypted, length-prefixed socket protocol. connect asks a
 * shared selector for a server, opens the connection, sets up both ciphers and runs the receive
 * loop on the calling thread; once the connection is open it always finishes with disconnect. The
 * loop reads framed packets, decrypts them and dispatches on the type byte, feeding address,
 * route, DNS and MTU settings into one VpnService.Builder until a start message establishes the
 * interface. After that, a daemon PacketReader thread copies packets from the interface to the
 * socket, while the loop writes received data packets back into it. Both threads send through
 * sendPacket, which holds writeLock around the shared output cipher and stream.
 */
package net.galmelin.galmelin;

import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.tunnel.common.DefaultPacketCipher;
import com.tunnel.common.PacketCipher;
import com.tunnel.common.StreamUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class TunnelClient {

    // Picks the load-balanced server host; the galmelin.balancer property points it elsewhere.
    static ControlClient serverSelector = new ControlClient(System.getProperty("galmelin.balancer", "203.0.113.10"));
    /**
     * 通道连接
     */
    TunnelConnection connection;
    private static final Object SHARED_LOCK = new Object();
    /**
     * Upper bound for the frame length field read in readPacket, 262144 bytes; a larger value is
     * treated as a corrupt packet.
     */
    private final int MAX_PACKET_SIZE = 65536 * 4;
    /**
     * Received payloads must be a multiple of this size, or readPacket rejects them; encryptPacket
     * also passes it to finishPacket.
     */
    private final int BLOCK_SIZE = 8;
    /**
     * Volatile because the PacketReader thread polls it alongside the receive loop; connect clears
     * it before each session.
     */
    public volatile boolean stopped;
    /**
     * 流量监听
     */
    private TrafficListener trafficListener;
    /**
     * 消息监听
     */
    private MessageListener messageListener;
    /**
     * 解密
     */
    private PacketCipher inCipher;
    /**
     * 加密
     */
    private PacketCipher outCipher;
    private InputStream socketInput;
    private OutputStream socketOutput;
    private ParcelFileDescriptor pfd;
    private FileOutputStream tunOutput;
    private FileInputStream tunInput;
    /**
     * One-element arrays used as in/out length parameters for the ciphers: the length goes in, and
     * the cipher leaves the resulting length in element 0. outLength is only used inside
     * sendPacket's lock.
     */
    int inLength[] = new int[1];
    int outLength[] = new int[1];
    private VpnConfig activeConfig;
    private VpnBuilderProvider builderFactory;

    private SocketProtector protector;

    // Client metadata for protocol communication and session identification.
    private String serverHost;
    private String authToken;

    private int connectionState = 1;

    // Number of "server full" replies received.
    int serverFullCount = 0;

    // Set when the server reports it is full.
    int serverFullFlag = 0;
    private final int TIMEOUT_MS = 30 * 1000;
    private Socket socket;
    /**
     * 状态
     */
    private LifecycleListener stateListener;
    private Thread readerThread;
    /**
     * Set when the server sends type 15; disconnect then closes the tunnel even while
     * autoReconnect is true. connect clears it.
     */
    public boolean restartRequested = false;

    /**
     * While true, disconnect leaves the VPN interface open, and it stays in place until the next
     * start message closes and replaces it.
     */
    private boolean autoReconnect = true;
    /**
     * Last address string from a type 8 message. It is kept across connects on this instance, so
     * sameSession can tell whether the server handed back the same address.
     */
    private String lastSession = "";
    private boolean sameSession = false;
    private Object stateLock = new Object();

    final int STATE_IDLE = 0;
    final int STATE_CONNECTING = 1;
    final int STATE_CONNECTED = 2;

    private JSONObject serverConfig;
    /**
     * Keeps whole frames from the receive loop and the PacketReader thread from interleaving, and
     * guards the shared outCipher and outLength.
     */
    private Object writeLock = new Object();


    private void notifyBytesSent(long length) {
        if (trafficListener != null) {
            trafficListener.onUploadBytes(length);
        }
    }

    /**
     * 检查代理响应
     */
    static void checkHttpResponse(InputStream inputStream) throws IOException {
        String response = StreamUtils.readResponse(inputStream);
        Log.d("TAG", response);

        String errorMsg = "unknown reason";
        int responseCode = -1;

        try {
            int idx = response.split("\r\n")[0].indexOf(' ');
            int idx2 = response.indexOf(' ', idx + 1);
            responseCode = Integer.parseInt(response.substring(idx + 1, idx2));
            errorMsg = response.substring(idx2 + 1);
        } catch (Exception e) {

        }

        // A reply that does not parse leaves the code at -1, so it is rejected with the default
        // message.
        if (responseCode != 200) {
            throw new IOException("HTTP Proxy Error: " + errorMsg);
        }
    }

    /**
     * 状态信息
     */
    private void notifyMessage(String msg) {
        if (messageListener != null) messageListener.onMessage(msg);
    }

    /**
     * 数据包解密
     */
    private void decryptPacket(PacketBuffer packet, int payloadLength) {
        // Byte 4 holds the padding count. The cipher text starts at offset 5 and excludes the
        // padding: with writePos 24 and padding 3, the 16 bytes from offset 5 are decrypted. A new
        // array from the cipher replaces the buffer, with writePos set to 5 plus the decrypted
        // length; a null result leaves the packet as it was read.
        if (inCipher != null) {
            int paddingBytes = packet.buffer[4];
            inLength[0] = packet.writePos - 5 - paddingBytes;
            byte[] newBuffer = inCipher.decrypt(packet.buffer, 5, inLength);
            if (newBuffer != null) {
                packet.buffer = newBuffer;
                packet.writePos = 5 + inLength[0];
            }
        }
    }

    private void encryptPacket(PacketWriter write) {
        if (outCipher != null) {
            // outLength carries the current writePos in and the encrypted length out, which
            // becomes the new writePos. finishPacket runs whether or not a cipher is set.
            outLength[0] = write.packet.writePos;
            write.packet.buffer = outCipher.encrypt(write.packet.buffer, 5, outLength);
            write.packet.writePos = outLength[0];
        }
        write.finishPacket(BLOCK_SIZE);
    }

    /**
     * 下载流量统计
     */
    private void notifyBytesReceived(long pkSize) {
        if (trafficListener != null) {
            trafficListener.onDownloadBytes(pkSize);
        }
    }

    /**
     * 写数据到网络
     */
    private void sendPacket(PacketWriter write) throws IOException {
        // Encryption happens inside the lock because the output cipher and outLength are shared
        // between threads. The upload count is the final frame size after finishPacket.
        synchronized (writeLock) {
            encryptPacket(write);
            socketOutput.write(write.packet.buffer, 0, write.packet.writePos);
            socketOutput.flush();
            notifyBytesSent(write.packet.writePos);
        }
    }

    /**
     * 启动解密、加密
     */
    private void initCiphers() {
        // Each direction gets its own cipher instance, so receive and send state stay separate.
        // connect calls this before the loop, so the first frame read is already decrypted.
        inCipher = new DefaultPacketCipher();
        inCipher.init(0, 0);
        outCipher = new DefaultPacketCipher();
        outCipher.init(1, 6);
    }

    private void runTunnelLoop() {
        PacketBuffer buffer = new PacketBuffer();
        int[] blockOffset = new int[1];
        int[] blockLength = new int[1];
        // One builder collects the settings from types 7 to 11 for this connection, so they must
        // arrive before the type 12 start message.
        VpnService.Builder tunBuilder = builderFactory.createBuilder();
        try {
            // Reads time out after five seconds so the loop can send keepalives. If setting the
            // timeout fails, reads simply block.
            socket.setSoTimeout(5000);
        } catch (Exception e) {

        }
        int failCount = 0;
        while (!stopped) {
            try {
                try {
                    readPacket(buffer);
                } catch (InterruptedIOException e) {
                    // failCount counts back-to-back timeouts. The first six each send a keepalive;
                    // the seventh, about 35 seconds without any frame, posts a message and ends
                    // the loop through the outer catch.
                    if (failCount >= 6) {
                        notifyMessage("Connection timed out");
                        throw e;
                    }
                    // 读取超时时发送保活包
                    sendKeepalive();
                    failCount++;
                    continue;
                }

                // Each frame is dispatched on its type byte, and unknown types are ignored. Most
                // handlers skip an int and two bytes before reading the block they need.
                switch (buffer.peekHeader() & 255) {
                    case 3:
                        String obf = "";
                        try {
                            buffer.readInt();
                            buffer.readByte();
                            buffer.readByte();
                            obf = new String(buffer.readBlock());
                        } catch (Exception e) {

                        }
                        // An empty or unreadable block leaves obf empty, so the config name is
                        // used as host; any text switches to the config notes. The chosen host
                        // then goes into the session-info reply.
                        serverHost = activeConfig.name;
                        if (!obf.equals("")) {
                            serverHost = activeConfig.notes;
                        }
                        sendSessionInfo();
                        break;
                    case 7:
                        buffer.readInt();
                        buffer.readByte();
                        buffer.readByte();
                        String session = new String(buffer.readBlock());
                        tunBuilder.setSession(session);

                        break;
                    case 8:
                        buffer.readInt();
                        buffer.readByte();
                        buffer.readByte();
                        String clientIp = new String(buffer.readBlock());
                        String[] clientData = clientIp.split(",");
                        // The block is "address,prefix". sameSession records whether it matches
                        // the address from the previous connection, and only then is lastSession
                        // updated.
                        sameSession = clientIp.equals(lastSession);
                        lastSession = clientIp;
                        tunBuilder.addAddress(clientData[0], Integer.parseInt(clientData[1]));
                        // The gateway is the address with one subtracted from its numeric value.
                        // On API 21 and later, both the gateway and the client address get /32
                        // routes.
                        String gw = new IpAddress(new IpAddress(clientData[0]).getAddress() - 1).toString();
                        if (Build.VERSION.SDK_INT >= 21) {
                            tunBuilder.addRoute(clientData[0], 32);
                            tunBuilder.addRoute(gw, 32);

                        }
                        break;
                    case 9:
                        buffer.readInt();
                        buffer.readByte();
                        buffer.readByte();
                        String route = new String(buffer.readBlock());
                        String[] routes = route.split(",");
                        // The route block is "network,prefix". A block without a comma, or with a
                        // non-numeric prefix, throws and ends the loop.
                        tunBuilder.addRoute(routes[0], Integer.parseInt(routes[1]));
                        break;
                    case 10:
                        buffer.readInt();
                        buffer.readByte();
                        buffer.readByte();
                        String ip = new String(buffer.readBlock());
                        tunBuilder.addDnsServer(ip);
                        break;
                    case 11:
                        buffer.readInt();
                        buffer.readByte();
                        buffer.readByte();
                        String mtu = new String(buffer.readBlock());
                        tunBuilder.setMtu(Integer.parseInt(mtu));
                        break;
                    case 12:
                        // Any interface from an earlier session is closed, and its reader joined,
                        // before the new one is established, so only one reader sends to the
                        // socket.
                        onTunnelStarting();
                        closeTunnel();
                        pfd = tunBuilder.establish();
                        tunOutput = new FileOutputStream(pfd.getFileDescriptor());
                        tunInput = new FileInputStream(pfd.getFileDescriptor());
                        readerThread = new Thread(new PacketReader(tunInput));
                        readerThread.setDaemon(true);
                        readerThread.start();
                        onTunnelStarting();
                        break;
                    case 14:
                        buffer.readInt();
                        buffer.readByte();
                        buffer.readByte();
                        String serverFull = new String(buffer.readBlock());
                        // Replies containing "server full" in any letter case are counted across
                        // connects. The first four clear the selector cache and throw, which the
                        // outer catch turns into the end of the loop. From the fifth on, only a
                        // message is posted and the session continues.
                        if (serverFull.toLowerCase().contains("server full")) {
                            serverFullCount++;
                            if (serverFullCount < 5) {
                                serverSelector.clearCache();
                                serverFullFlag = 1;
                                throw new Exception("server full");
                            }
                            notifyMessage("Server Full.\nTry again later");
                        }
                        break;
                    case 15:
                        // Only sets the flag and the loop continues; disconnect closes the tunnel
                        // when it eventually runs.
                        requestRestart();
                        break;
                    case 20:
                        buffer.readInt();
                        buffer.readByte();
                        buffer.readByte();
                        buffer.readInt();
                        // readBlockRef returns the array holding the data and puts its start and
                        // length into the one-element arrays, and the data is written to the
                        // interface from there. Empty blocks are skipped.
                        byte[] dataBlock = buffer.readBlockRef(blockOffset, blockLength);
                        if (blockLength[0] > 0) {
                            tunOutput.write(dataBlock, blockOffset[0], blockLength[0]);
                            tunOutput.flush();
                        }
                        break;
                    case 24:
                        sendIgnore();
                        break;
                }
                // Any handled frame, whatever its type, resets the timeout count.
                failCount = 0;
            } catch (Exception e) {
                // Any exception inside the loop ends it here without propagating, so connect
                // returns normally after its finally runs disconnect.
                e.printStackTrace(System.out);
                break;
            }
        }
    }

    private void requestRestart() {
        restartRequested = true;
    }

    /**
     * Sends a type 24 frame carrying the text keepalive.
     */
    private void sendKeepalive() throws IOException {
        PacketBuffer sendBuffer = new PacketBuffer(100);
        PacketWriter sendWriter = new PacketWriter(sendBuffer);
        sendWriter.prepareHeader();
        sendBuffer.writeByte((byte) 24);
        sendBuffer.writeString("keepalive");
        sendPacket(sendWriter);
    }

    /**
     * Reply to a server type 24 frame: a type 25 frame with the text ignore.
     */
    private void sendIgnore() throws IOException {
        PacketBuffer buffer = new PacketBuffer(100);
        PacketWriter toWrite = new PacketWriter(buffer);
        toWrite.prepareHeader();
        buffer.writeByte((byte) 25);
        buffer.writeString("ignore");
        sendPacket(toWrite);
    }

    /**
     * Builds a type 23 frame with the chosen host, the auth token from config.remarks, the integer
     * 8 and GalmeLinService.apkHash, in that order.
     */
    private void sendSessionInfo() throws IOException {
        PacketBuffer stream = new PacketBuffer(100);
        PacketWriter packetWriter = new PacketWriter(stream);
        packetWriter.prepareHeader();
        stream.writeByte((byte) 23);
        stream.writeString(serverHost);
        stream.writeString(authToken);
        stream.writeInt(8);
        stream.writeString(GalmeLinService.apkHash);
        sendPacket(packetWriter);
    }

    private void onTunnelStarting() {
        if (stateListener != null) {
            stateListener.onStart();
        }
    }

    private void onTunnelFailed() {
        if (stateListener != null) {
            stateListener.onFail();
        }
    }

    private void onTunnelStopped() {
        if (stateListener != null) {
            stateListener.onStop();
        }
    }

    public PacketBuffer readPacket(PacketBuffer buffer) throws IOException {
        buffer.reset();
        // Read header
        StreamUtils.readFully(socketInput, buffer.buffer, buffer.writePos, 8);
        buffer.writePos += 8;
        notifyBytesReceived(8);
        // Big-endian length from bytes 0 to 3. It counts the bytes after itself and must be
        // between 5 and MAX_PACKET_SIZE.
        int realLength = (buffer.buffer[0] << 24) &
                (~0xFFFFFF) |
                (buffer.buffer[1] << 16) &
                        0xFF0000 |
                (buffer.buffer[2] << 8) & 0xFF00 |
                buffer.buffer[3] & 0xFF;
        if (realLength < 5 || realLength > MAX_PACKET_SIZE) {
            throw new IOException("Corrupt packet received");
        }
        // The whole frame is the length plus 4, and the 8 bytes already read are subtracted. A
        // length of 12 gives a 16-byte frame with 8 more bytes to read; a length of 13 leaves 9,
        // which fails the block-size check.
        realLength = realLength + 4;
        int payloadLength = realLength - 8;
        // The buffer grows only when the frame does not fit, and the 8 header bytes are copied
        // into the new array.
        if (buffer.writePos + payloadLength > buffer.buffer.length) {
            byte[] newBuffer = new byte[buffer.writePos +
                    payloadLength];
            System.arraycopy(buffer.buffer, 0, newBuffer, 0,
                    buffer.writePos);
            buffer.buffer = newBuffer;
        }
        if (payloadLength % BLOCK_SIZE != 0) {
            throw new IOException("Corrupt packet received");
        }
        if (payloadLength > 0) {
            StreamUtils.readFully(socketInput, buffer.buffer,
                    buffer.writePos, payloadLength);
            buffer.writePos = buffer.writePos +
                    payloadLength;
            notifyBytesReceived(payloadLength);
        }
        decryptPacket(buffer, payloadLength);
        return buffer;
    }

    public void disconnect() {

        // Each close is guarded separately, so a null or failing stream does not skip the rest.
        // This runs on every exit from connect after the connection opened.
        try {
            socket.close();
        } catch (Exception e) {
        }
        try {
            socketInput.close();
        } catch (Exception e) {
        }
        try {
            socketOutput.close();
        } catch (Exception e) {
        }
        if (!autoReconnect || restartRequested) {
            closeTunnel();
        }
        // No stop is reported once any server-full reply has been counted on this instance.
        if (serverFullCount == 0) {
            onTunnelStopped();
        }
    }

    public void setBuilderFactory(VpnBuilderProvider builderFactory) {
        this.builderFactory = builderFactory;
    }

    /**
     * 连接服务器
     */
    public void connect(VpnConfig config) throws IOException,
            KeyManagementException, NoSuchAlgorithmException, JSONException {

        // Per-session flags are reset, but serverFullCount and lastSession keep their values from
        // earlier sessions.
        serverFullFlag = 0;
        restartRequested = false;
        stopped = false;
        serverHost = config.name;
        authToken = config.remarks;
        activeConfig = config;

        // The selector's chosen host is written into the config's JSON as server_host, and
        // config.json is replaced before TunnelConnection is built from config.
        serverConfig = new JSONObject(config.json);
        String balancedServer = serverSelector.getServer(config);
        Log.d("LOAD_BALANCED_SERVER", balancedServer);
        serverConfig.put("server_host", balancedServer);
        config.json = serverConfig.toString();
        connection = new TunnelConnection(config, protector);

        connection.connect();
        socket = connection.getSocket();
        socketInput = connection.getInput();
        socketOutput = connection.getOutput();
        // Failures here are reported to the state listener and rethrown; disconnect runs in either
        // case.
        try {
            initCiphers();
            runTunnelLoop();
        } catch (Exception e) {
            onTunnelFailed();
            e.printStackTrace(System.out);
            throw e;
        } finally {
            disconnect();
        }
    }

    /**
     * 流量监听
     */
    public void setTrafficListener(TrafficListener trafficListener) {
        this.trafficListener = trafficListener;
    }

    /**
     * 状态监听
     */
    public void setStateListener(LifecycleListener listener) {
        this.stateListener = listener;
    }

    /**
     * 消息监听
     */
    public void setMessageListener(MessageListener l) {
        this.messageListener = l;
    }

    public void setProtector(SocketProtector protector) {
        this.protector = protector;
    }

    public void closeTunnel() {
        // Closing the interface streams lets the reader's blocking read end, so the join below can
        // return. Each step is guarded because none of these fields is set before the first start
        // message.
        try {
            pfd.close();
        } catch (Exception e) {
        }
        try {
            tunOutput.close();
        } catch (Exception e) {
        }

        try {
            tunInput.close();
        } catch (Exception e) {
        }

        try {
            readerThread.join();
        } catch (Exception e) {
        }
    }

    /**
     * Copies packets from the VPN interface to the socket as type 20 frames. It stops once stopped
     * is set, the interface reaches end of stream, or a read or send fails.
     */
    private class PacketReader implements Runnable {
        final InputStream input;

        public PacketReader(FileInputStream is) {
            this.input = is;
        }

        @Override
        public void run() {
            int length = 0;
            PacketBuffer buffer = new PacketBuffer(32768);
            PacketWriter writer = new PacketWriter(buffer);
            while (true) {
                if (stopped) {
                    return;
                }
                try {
                    // Reads straight into offset 14. This leaves room in front for the header and
                    // the fields written below, plus 64 spare bytes at the end; advance then moves
                    // writePos past the data already in place.
                    length = input.read(buffer.buffer, 6 + 8, buffer
                            .buffer.length - 6 - 8 - 64);
                    boolean sleep = false;
                    if (length > 0) {
                        sleep = false;
                        writer.prepareHeader();
                        buffer.writeByte((byte) 20);
                        // The fields are the integer 1 and the packet length, followed by the
                        // data.
                        buffer.writeInt(1);
                        buffer.writeInt(length);
                        buffer.advance(length);
                        sendPacket(writer);
                    } else if (length == -1) {
                        break;
                    } else {
                        sleep = true;
                    }
                    // A zero-length read waits 100 ms before polling again.
                    if (sleep) {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    break;
                }
            }

        }

    }
}
