/*
 * Runs a VPN that captures all IPv4 traffic and sends it back out through local proxies. onCreate
 * builds the client and DNS tables and starts run on a worker thread. run waits for VPN consent,
 * starts the TCP and DNS proxies, reports TURNED_ON to VpnController and then calls runTunnel
 * again and again while running is true. runTunnel reads each packet from the tun device into the
 * single shared packetBuffer, which ipHeader, tcpHeader, udpHeader and payloadBuffer all view. It
 * rewrites TCP packets so they go through the proxy port, and it forwards DNS queries over
 * dnsProxy's socket. dispose closes the tunnel and proxies and stops the service.
 */
package com.elmero.pornblocker.services.vpn.service;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.SparseArray;

import dns.DnsMessage;

import packets.DnsHeader;
import packets.DnsQuestion;
import packets.PacketHeader;

import tables.ClientTable;
import tables.DnsTable;

import proxies.DnsProxy;
import proxies.TcpProxyServer;

import events.VpnState;

import tcp.TcpHeader;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import util.NetUtils;

import netconfig.NetworkConfig;

import tracking.ConnectionEntry;
import tracking.ConnectionRegistry;

import parser.HostParser;

import applist.PackageLists;

import reporting.ErrorReporter;

public class FilterVpnService extends VpnService implements Runnable {
    /**
     * Integer form of the tunnel address, set on each runTunnel call and used to match and rewrite
     * source addresses.
     */
    public static int vpnAddress = 0;
    public Thread thread;
    public DnsProxy dnsProxy;
    public TcpProxyServer tcpProxy;
    public ClientTable clientTable;
    public DnsTable dnsTable;
    public boolean running = false;
    /**
     * One buffer for every packet read; all header views below alias it, so only the packet just
     * read is valid, and it must be handled before the next read.
     */
    public byte[] packetBuffer = new byte[20000];
    public String logTag = "PureWeb_VpnService";
    public PacketHeader ipHeader = new PacketHeader(packetBuffer, 0, 1);
    public TcpHeader tcpHeader = new TcpHeader(packetBuffer);
    public PacketHeader udpHeader = new PacketHeader(packetBuffer, 20, 2);
    /**
     * Fixed at byte 28, which is a 20-byte IP header plus the 8-byte UDP header; unlike
     * udpHeader.offset it is not moved per packet.
     */
    public ByteBuffer payloadBuffer = ((ByteBuffer) ByteBuffer.wrap(packetBuffer).position(28)).slice();
    public ParcelFileDescriptor tunDescriptor;
    public FileOutputStream tunOutput;

    public FilterVpnService() {
        Handler handler = new Handler();
    }

    /**
     * Each step null-checks and then nulls its field, so a repeated call only repeats stopSelf and
     * clears running. A close error is ignored so that the proxies are still stopped.
     */
    public final synchronized void dispose() {
        Log.i(this.logTag, "Vpn Disposed");
        try {
            if (tunDescriptor != null) {
                tunDescriptor.close();
                tunDescriptor = null;
            }
        } catch (Exception ignored) {
        }

        tunOutput = null;

        if (tcpProxy != null) {
            tcpProxy.stop();
            tcpProxy = null;
        }

        if (dnsProxy != null) {
            dnsProxy.stop();
            dnsProxy = null;
        }

        stopSelf();
        // Clearing running ends the loops in run and runTunnel at their next check.
        running = false;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The tables are built before the thread starts because run hands them to the proxies.
        VpnController.get().service = this;
        clientTable = new ClientTable(this);
        dnsTable = new DnsTable(this);

        thread = new Thread(this, "VPNServiceThread");
        running = true;
        thread.start();
    }

    @Override
    public final void onDestroy() {
        if (thread != null) {
            // The interrupt ends the consent wait in run, or the 100 ms sleep in runTunnel, where
            // the InterruptedException reaches run's catch.
            thread.interrupt();
        }

        VpnController.get().service = null;
        VpnController.get().setState(VpnState.TURNED_OFF);
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final void run() {
        try {
            // VpnService.prepare returns null only once the user has granted VPN consent. Until
            // then the thread polls every 100 ms, and the interrupt from onDestroy ends it.
            while (null != VpnService.prepare(this)) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }

            // TURNED_ON is reported only after both proxies have started without throwing; a throw
            // is logged and reported instead.
            startTcpProxy();
            startDnsProxy();
            VpnController.get().setState(VpnState.TURNED_ON);

            while (running) {
                // Each call builds a fresh tunnel, so when runTunnel returns after end of stream a
                // new one is established while running is still true.
                runTunnel();
            }
        } catch (Exception ex) {
            Log.i(logTag, ex.toString());
            ErrorReporter.getInstance().report(ex);
        } finally {
            // dispose runs on every exit, including the early return during the consent wait.
            dispose();
        }
    }

    /**
     * Builds and establishes one tunnel, then reads packets until end of stream or until running
     * is cleared, and closes the tunnel before it returns.
     */
    public final void runTunnel() throws PackageManager.NameNotFoundException, IOException, InterruptedException {
        VpnService.Builder builder = new VpnService.Builder();
        NetworkConfig config = NetworkConfig.instance;
        vpnAddress = NetUtils.ipToInt("10.8.0.2");
        builder.addAddress("10.8.0.2", 32);
        builder.addDnsServer("185.228.168.10");
        builder.addDnsServer("185.228.169.11");
        builder.addRoute("0.0.0.0", 0);
        builder.setSession("PB FireWall");

        ArrayList<String> disallowedApps = PackageLists.getInstalledPackages(this);
        ArrayList<String> allowedTraffic = PackageLists.getFilteredPackages(this);

        // Every installed package missing from the filtered list is excluded and bypasses the
        // tunnel, so only filtered packages are captured.
        for (String s : disallowedApps) {
            if (!allowedTraffic.contains(s)) {
                builder.addDisallowedApplication(s);
            }
        }

        tunDescriptor = builder.establish();
        FileDescriptor i = tunDescriptor.getFileDescriptor();
        tunOutput = new FileOutputStream(i);
        i = tunDescriptor.getFileDescriptor();
        FileInputStream tunInput = new FileInputStream(i);

        int read = 0;
        // When a read returns 0 the inner loop ends and the thread sleeps 100 ms before reading
        // again, while -1 or a cleared running flag ends both loops.
        while (read != -1 && running) {
            while ((read = tunInput.read(packetBuffer)) > 0 && running) {
                // While a restart is pending, replacements are started and the packet just read is
                // skipped without being written back.
                if (dnsProxy.restartNeeded || tcpProxy.restartNeeded) {
                    if (dnsProxy.restartNeeded) {
                        startDnsProxy();
                    }

                    if (tcpProxy.restartNeeded) {
                        startTcpProxy();
                    }

                    continue;
                }

                // Protocol 6 is TCP and 17 is UDP. A packet of any other protocol is never written
                // back, so it is dropped.
                switch (ipHeader.protocol()) {
                    case 6: {
                        tcpHeader.offset = ipHeader.headerEnd();
                        // Packet coming back from the local TCP proxy
                        if (tcpHeader.port() == tcpProxy.port) {
                            // Replies are matched by remotePort, and a reply with no entry is
                            // dropped. Otherwise the TCP source port field at offset 0 is set back
                            // to the recorded destinationPort before the packet goes back into the
                            // tunnel.
                            ConnectionEntry entry = ConnectionRegistry.get(tcpHeader.remotePort());
                            if (entry != null) {
                                ipHeader.setSourcePort(ipHeader.sourcePort());
                                ipHeader.setSourceAddress(vpnAddress);
                                NetUtils.writeShort((byte[]) tcpHeader.buffer, tcpHeader.offset + 0, entry.destinationPort);
                                NetUtils.updateChecksums(ipHeader, tcpHeader);
                                tunOutput.write((byte[]) ipHeader.buffer, ipHeader.offset, read);
                            }
                            break;
                        }

                        // A new entry is created when the key is unknown, or when the stored ports
                        // no longer match because another connection now uses the key.
                        short portKey = tcpHeader.port();
                        ConnectionEntry entry = ConnectionRegistry.get(portKey);
                        if ((entry == null) || (entry.sourcePort != ipHeader.sourcePort()) || (entry.destinationPort != tcpHeader.remotePort())) {
                            int sourcePort = ipHeader.sourcePort();
                            short remotePort = (short) tcpHeader.remotePort();
                            SparseArray<ConnectionEntry> connections = ConnectionRegistry.connections;

                            // Above 64 entries, entries unseen for over 60 s (60,000,000,000 ns)
                            // are purged. Walking backwards keeps removeAt from shifting indices
                            // not yet visited.
                            if (connections.size() > 64) {
                                long now = System.nanoTime();
                                int size = connections.size();
                                while (--size >= 0)
                                    if (now - connections.valueAt(size).lastSeen > 60000000000L)
                                        connections.removeAt(size);
                            }

                            entry = new ConnectionEntry();
                            entry.lastSeen = System.nanoTime();
                            entry.sourcePort = sourcePort;
                            entry.destinationPort = remotePort;

                            // The cached DNS hostname is used only when the masked value equals
                            // the prefix; otherwise, or on a cache miss, the dotted string form of
                            // sourcePort is stored.
                            boolean fullResolution = (NetworkConfig.addressMask & sourcePort) == NetworkConfig.addressPrefix;
                            if (fullResolution) {
                                entry.hostname = DnsProxy.hostnameCache.get(sourcePort);
                            }

                            if (entry.hostname == null) {
                                entry.hostname = NetUtils.ipToString(sourcePort);
                            }

                            ConnectionRegistry.connections.put(portKey, entry);
                        }

                        entry.lastSeen = System.nanoTime();
                        entry.packetCount++;

                        // The TCP header length is the high nibble of byte 12 times 4. For
                        // example, byte 0x50 gives 5 × 4 = 20, so a packetLength of 100 gives a
                        // payloadSize of 80.
                        int payloadSize = ipHeader.packetLength() - ((((byte[]) tcpHeader.buffer)[tcpHeader.offset + 12] & 255) >> 4) * 4;
                        // A second packet with no payload is dropped via continue, so it never
                        // reaches the proxy and payloadBytes is unchanged.
                        if (entry.packetCount == 2) {
                            if (payloadSize == 0) {
                                continue;
                            }
                        }

                        // Only the first packet of a connection that carries data, and only when
                        // it holds more than 10 bytes, is inspected for a host name; payloadBytes
                        // becomes non-zero at the end of the case, so later packets skip this.
                        if ((entry.payloadBytes == 0) && (payloadSize > 10)) {
                            byte[] data = (byte[]) tcpHeader.buffer;
                            byte firstByte;
                            // offset points at the first payload byte, just past the TCP header.
                            int offset = tcpHeader.offset + ((data[tcpHeader.offset + 12] & 255) >> 4) * 4;
                            // Any exception while inspecting is swallowed, so the packet is still
                            // redirected below with whatever hostname the entry already holds.
                            try {
                                firstByte = data[offset];
                                if (firstByte == 22) {
                                    // TLS handshake: take the host name from the ClientHello's server_name extension
                                    int payloadEnd = offset + payloadSize;
                                    String host = null;
                                    // 43 is the 5-byte record header plus the 4-byte handshake
                                    // header, the 2-byte version and the 32-byte random. Each step
                                    // is bounds-checked against payloadEnd, so a truncated hello
                                    // leaves host null.
                                    if (payloadSize > 43 && data[offset] == 22) {
                                        // skip record header, handshake header, version and random
                                        int position = offset + 43;
                                        // Each variable-length field is skipped by its length
                                        // prefix; a 32-byte session id, for example, moves
                                        // position on by 33.
                                        if (position + 1 <= payloadEnd) {
                                            // session id
                                            position += 1 + (data[position] & 255);
                                            if (position + 2 <= payloadEnd) {
                                                // cipher suites
                                                position += 2 + (NetUtils.readShort(data, position) & 65535);
                                                if (position + 1 <= payloadEnd) {
                                                    // compression methods
                                                    position += 1 + (data[position] & 255);
                                                    if (position != payloadEnd) {
                                                        if (position + 2 <= payloadEnd) {
                                                            // The declared extensions length must fit inside the
                                                            // payload before the extensions are walked.
                                                            if ((position + 2 + (NetUtils.readShort(data, position) & 65535)) <= payloadEnd) {
                                                                for (position += 2; position + 4 <= payloadEnd; ) {
                                                                    int typeHigh = data[position++] & 255;
                                                                    int typeLow = data[position++] & 255;
                                                                    int length = NetUtils.readShort(data, position) & 65535;
                                                                    position += 2;
                                                                    // Extension type 0 is server_name. Its first 5 bytes
                                                                    // are the list length (2), the name type (1) and the
                                                                    // name length (2), and the rest is taken as the
                                                                    // host, so an extension length of 16 gives an
                                                                    // 11-byte host.
                                                                    if ((typeHigh == 0) && (typeLow == 0) && (length > 5)) {
                                                                        position += 5;
                                                                        length -= 5;
                                                                        if (position + length > payloadEnd) {
                                                                            break;
                                                                        }
                                                                        // The bytes are decoded with the platform default
                                                                        // charset.
                                                                        host = new String(data, position, length);
                                                                        entry.sniFound = true;
                                                                        break;
                                                                    }
                                                                    position += length;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Without a server_name the host found before is kept.
                                    if (host != null) entry.hostname = host;
                                } else if ((firstByte == 84) || (firstByte == 67) || (firstByte == 68) || (firstByte == 71) || (firstByte == 72) || (firstByte == 79) || (firstByte == 80)) {
                                    // Payloads starting with any other listed first byte go to the
                                    // HTTP host parser instead.
                                    HostParser.parseHttpHost(entry, data, offset, payloadSize);
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        ipHeader.setSourcePort(ipHeader.sourcePort());
                        ipHeader.setSourceAddress(vpnAddress);
                        // Offset 2 is the TCP destination port. It is set to the proxy's port,
                        // checksums are recomputed, and the packet is written back into the tunnel
                        // so that it goes to the proxy.
                        NetUtils.writeShort((byte[]) tcpHeader.buffer, tcpHeader.offset + 2, tcpProxy.port);
                        NetUtils.updateChecksums(ipHeader, tcpHeader);
                        tunOutput.write((byte[]) ipHeader.buffer, ipHeader.offset, read);
                        // A non-zero total stops later packets of this connection from being
                        // inspected again.
                        entry.payloadBytes += payloadSize;
                        break;
                    }
                    case 17: {
                        udpHeader.offset = ipHeader.headerEnd();
                        // Only UDP from the tunnel address to port 53 is handled; all other UDP
                        // packets are dropped.
                        if ((ipHeader.sourceAddress() != vpnAddress) || (udpHeader.destinationPort() != 53))
                            break;

                        payloadBuffer.clear();
                        // The limit is the UDP length minus the 8-byte UDP header, so the parser
                        // sees only the DNS message.
                        payloadBuffer.limit(udpHeader.totalLength() - 8);
                        DnsMessage dnsPacket = DnsMessage.parse(payloadBuffer);
                        if (dnsPacket == null) continue;
                        // Unparsable messages and messages without questions are dropped without
                        // being forwarded.
                        if (((DnsHeader) dnsPacket.header).questionCount > 0) {
                            DnsProxy proxy = dnsProxy;
                            try {
                                DnsQuestion[] questions = (DnsQuestion[]) dnsPacket.questions;
                                if (questions.length > 0) {
                                    DnsQuestion question = questions[0];
                                    // filtered hosts are sent to the alternative resolvers
                                    if (proxy.hostFilter.isBlocked(question.name)) {
                                        if (ipHeader.sourcePort() == proxy.dnsTable.primaryServer) {
                                            ipHeader.setSourceAddress(proxy.dnsTable.primaryRedirect);
                                        } else if (ipHeader.sourcePort() == proxy.dnsTable.secondaryServer) {
                                            ipHeader.setSourceAddress(proxy.dnsTable.secondaryRedirect);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.i("PureWeb_DnsProxy", "Request exception");
                            }

                            // The query's original id, client, target and timestamp are recorded
                            // so that the reply can be matched to it.
                            DnsProxy.QueryState query = new DnsProxy.QueryState();
                            query.originalId = ((DnsHeader) dnsPacket.header).id;
                            query.timestamp = System.nanoTime();
                            query.clientAddress = ipHeader.sourceAddress();
                            query.clientPort = NetUtils.readShort((byte[]) udpHeader.buffer, udpHeader.offset + 0);
                            query.remoteAddress = ipHeader.sourcePort();
                            query.remotePort = udpHeader.destinationPort();

                            // replace the query id so the answer can be matched to this request
                            short queryId = ++proxy.queryId;
                            DnsHeader header = (DnsHeader) dnsPacket.header;
                            NetUtils.writeShort(header.buffer, header.offset + 0, queryId);
                            // Under the lock, entries older than 10 s (10,000,000,000 ns) are
                            // purged and the new query is stored under its id; a reused id
                            // replaces the older entry.
                            synchronized (proxy.pendingQueries) {
                                long now = System.nanoTime();
                                int size = proxy.pendingQueries.size();
                                while (--size >= 0) {
                                    if (now - proxy.pendingQueries.valueAt(size).timestamp > 10000000000L) {
                                        proxy.pendingQueries.removeAt(size);
                                    }
                                }
                                proxy.pendingQueries.put(proxy.queryId, query);
                            }

                            byte[] addressBytes = new byte[4];
                            NetUtils.writeInt(addressBytes, 0, query.remoteAddress);
                            InetAddress remoteAddress = null;
                            try {
                                // getByAddress accepts any 4-byte array, so this catch is never
                                // reached for the array built above.
                                remoteAddress = InetAddress.getByAddress(addressBytes);
                            } catch (UnknownHostException ignored) {
                            }
                            InetSocketAddress target = new InetSocketAddress(remoteAddress, query.remotePort);
                            // The datagram covers only the DNS message, starting after the 8-byte
                            // UDP header.
                            DatagramPacket packet = new DatagramPacket((byte[]) udpHeader.buffer, udpHeader.offset + 8, dnsPacket.length);
                            packet.setSocketAddress(target);
                            try {
                                VpnService service = VpnController.get().service;
                                // protect keeps the proxy socket's traffic outside the tunnel so
                                // the query is not captured again. On success the loop moves on;
                                // with no service or a failed protect the query is dropped.
                                if (service != null && service.protect(proxy.socket)) {
                                    proxy.socket.send(packet);
                                    continue;
                                }
                                System.err.println("VPN protect udp socket failed.");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                }
            }

            Thread.sleep(100L);
        }

        // The tunnel is closed after every loop exit, so the next runTunnel call starts from a
        // fresh descriptor.
        tunInput.close();

        try {
            if (tunDescriptor != null) {
                tunDescriptor.close();
                tunDescriptor = null;
            }
        } catch (Exception ignored) {
        }

        tunOutput = null;
    }

    /**
     * Each call creates a new DnsProxy with the same tables and replaces the field, so later
     * packets use the new proxy, its query counter and its pending queries.
     */
    public final void startDnsProxy() throws SocketException {
        dnsProxy = new DnsProxy(dnsTable, clientTable);
        dnsProxy.thread = new Thread(dnsProxy);
        dnsProxy.thread.setName("DnsProxyThread");
        dnsProxy.thread.start();
        Log.i("PureWeb_DnsProxy", "Dns server start");
    }

    /**
     * As with DNS, the field is replaced by a new proxy, and its thread is started without a
     * reference being kept.
     */
    public final void startTcpProxy() throws IOException {
        tcpProxy = new TcpProxyServer(clientTable);
        new Thread(tcpProxy, "TcpProxyServerThread").start();
    }
}
