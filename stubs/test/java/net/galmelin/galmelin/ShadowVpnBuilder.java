package net.galmelin.galmelin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the tun device: establish() hands the app one end of a UNIX-domain socket pair;
 * the other end, phone, is the phone side a run writes IP packets into and reads them from.
 * config keeps what the builder was given (session, addresses, routes, DNS, MTU). The builder's
 * string forms parse with an Android-only InetAddress method: they are handed to the InetAddress
 * forms here.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    static volatile SocketChannel phone;
    static volatile String config;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Android's establish() gives null when the app is not prepared, but this stub always
        // returns a descriptor. Its stream socket also does not keep one packet per read as a tun
        // device does.
        config = ReflectionHelpers.getField(builder, "mConfig") + " " + ReflectionHelpers.getField(builder, "mAddresses")
                + " " + ReflectionHelpers.getField(builder, "mRoutes");
        Path dir = Files.createTempDirectory("tun");
        UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("tun"));
        SocketChannel app;
        try (ServerSocketChannel listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            listener.bind(address);
            app = SocketChannel.open(address);
            phone = listener.accept();
        }
        Files.delete(address.getPath());
        File any = dir.resolve("pfd").toFile();
        any.createNewFile();
        FileDescriptor fd = ReflectionHelpers.getField(app, "fd");
        return new ParcelFileDescriptor(ParcelFileDescriptor.open(any, ParcelFileDescriptor.MODE_READ_ONLY)) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return fd;
            }

            boolean closed;

            @Override
            public synchronized void close() throws IOException {
                // Wakes the app's reader, which a plain close of the descriptor would leave
                // blocked; only once, as the app closes the descriptor itself right after.
                if (!closed) {
                    closed = true;
                    app.shutdownInput();
                    app.shutdownOutput();
                }
                super.close();
            }
        };
    }
}
