package net.galmelin.galmelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.inddev.gulfvpn.free.R;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 4: packets both ways through the tun, the counters, and keepalive. */
@RunWith(RobolectricTestRunner.class)
public class TrafficTest {

    /** Writes a packet on the phone side of the tun and returns its echo, as the phone reads it. */
    static byte[] roundTrip(AndroidHost host, int size) throws Exception {
        byte[] packet = new byte[size];
        // 0x45 starts the packet like an IPv4 header; the last byte is set so a short echo fails
        // the comparison.
        packet[0] = 0x45;
        packet[size - 1] = 7;
        SocketChannel phone = ShadowVpnBuilder.phone;
        phone.configureBlocking(false);
        phone.write(ByteBuffer.wrap(packet));
        ByteBuffer echo = ByteBuffer.allocate(size);
        // Stops at end of stream or when the buffer is full; a short echo still fails the
        // comparison below.
        host.waitFor(() -> phone.read(echo) < 0 || !echo.hasRemaining());
        assertArrayEquals(packet, echo.array());
        return packet;
    }

    @Test
    public void packetsGoBothWaysAndTheCountersShowThem() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            host.connected();
            byte[] packet = roundTrip(host, 60);
            assertArrayEquals(packet, server.packets.get(0));
            // The stats timer's next tick, well before a keepalive would add traffic.
            long tick = System.currentTimeMillis() + 2000;
            host.waitFor(() -> System.currentTimeMillis() > tick);
            // Upload counts what the server received, and download counts what it sent.
            assertEquals("Upload: " + server.received + " bytes", host.text(R.id.upload));
            assertEquals("Download: " + server.sent + " bytes", host.text(R.id.download));
            assertEquals(server.received.get(), host.binder.getOutBytes());
            assertEquals(server.sent.get(), host.binder.getInBytes());
        }
    }

    @Test
    public void keepaliveIsAnsweredAndSilenceEndsTheSession() throws Exception {
        try (StubServer server = new StubServer(); AndroidHost host = new AndroidHost()) {
            host.connected();
            server.push(24, "keepalive");
            // The client answers the server's type 24 with type 25.
            host.waitFor(() -> server.types.contains(25));

            server.silent = true;
            // Only the keepalives sent after the server went silent are counted.
            int from = server.types.size();
            // Six read timeouts of 5 s each get a keepalive; the seventh ends the session.
            host.waitFor(45, () -> server.open.get() == 0);
            assertEquals(6, Collections.frequency(server.types.subList(from, server.types.size()), 24));
        }
    }
}
