package com.elmero.pornblocker.vpn.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the tun device, which does not exist under Robolectric: establish() hands the
 * service one end of a Unix socket pair, non-blocking as a tun is, and the test reads and writes
 * raw IP packets on the other end, {@link #appSide}. Protecting a socket from the VPN has
 * nothing to do here.
 */
public class TunStandIn {
    /**
     * The test's end of the socket pair; each establish() replaces it.
     */
    public static SocketChannel appSide;

    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException, ReflectiveOperationException {
            // A new temporary directory each time, so the socket path is free when bound.
            Path path = Files.createTempDirectory("tun").resolve("tun.sock");
            UnixDomainSocketAddress address = UnixDomainSocketAddress.of(path);
            SocketChannel serviceSide;
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(address);
                // Connecting before accept works on one thread because the connection waits in the
                // listen backlog until accepted. Closing the server afterwards leaves both ends
                // open.
                appSide = SocketChannel.open(address);
                serviceSide = server.accept();
            }
            // A device's tun comes non-blocking from establish().
            serviceSide.configureBlocking(false);
            // The channel's descriptor sits in the JDK's private fd field.
            Field fd = serviceSide.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            ParcelFileDescriptor tun = new ParcelFileDescriptor((FileDescriptor) fd.get(serviceSide));
            // Robolectric's ParcelFileDescriptor shadow reads the descriptor from this field.
            ReflectionHelpers.setField(Shadow.extract(tun), "realParcelFd", tun);
            return tun;
        }
    }

    @Implements(VpnService.class)
    public static class ShadowTunVpnService extends ShadowVpnService {
        @Implementation
        protected static Intent prepare(Context context) {
            // Delegates so that ShadowVpnService.setPrepareResult still decides the result.
            return ShadowVpnService.prepare(context);
        }

        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}
