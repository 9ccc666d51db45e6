package com.elmero.pornblocker.vpn.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.vpn.dns.DnsPacket;
import com.elmero.pornblocker.vpn.filter.DnsFilter;
import com.elmero.pornblocker.vpn.filter.Filter;
import com.elmero.pornblocker.vpn.tcpip.CommonMethods;
import com.elmero.pornblocker.vpn.tcpip.IPHeader;
import com.elmero.pornblocker.vpn.tcpip.UDPHeader;
import com.elmero.pornblocker.vpn.util.FilterServiceHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The local VPN: its tun routes only the DNS server address inside the tunnel, so every DNS query
 * of the phone arrives here. Queries are answered locally (YouTube safe mode, black list) or
 * forwarded to the plain resolver (white list) or the family-safe one (everything else).
 */
public class FilterVpnService extends VpnService implements Runnable {
    private static String Tag = "FilterVpnService";

    public static String VpnAddress = "10.10.10.1";
    public static String VpnDnsAddress = "10.10.10.2";
    /**
     * Port of the upstream resolvers; a run or test may point it at a resolver on this machine.
     */
    public static int UpstreamDnsPort = 53;

    private static int DnsTimeout = 5000;
    /**
     * An A answer of 0 is 0.0.0.0.
     */
    private static int BlockedIp = 0;

    private volatile boolean isRunning = false;
    private ParcelFileDescriptor tun;
    private FileOutputStream tunOutput;
    private ExecutorService dnsExecutor;
    private int dnsIpInt;

    @Override
    public void onCreate() {
        super.onCreate();
        FilterServiceHelper.onVpnServiceCreated(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while running does not build a second tun.
        if (!isRunning) {
            Storage.LoadOptions(this);
            dnsIpInt = CommonMethods.ipStringToInt(VpnDnsAddress);
            try {
                tun = new Builder()
                        .setSession(Tag)
                        .addAddress(CommonMethods.ipIntToInet4Address(CommonMethods.ipStringToInt(VpnAddress)), 32)
                        .addDnsServer(CommonMethods.ipIntToInet4Address(dnsIpInt))
                        .addRoute(CommonMethods.ipIntToInet4Address(dnsIpInt), 32)
                        .establish();
            } catch (Exception e) {
                Log.i(Tag, e.toString());
            }
            if (tun != null) {
                isRunning = true;
                dnsExecutor = Executors.newCachedThreadPool();
                new Thread(this, Tag).start();
            }
        }
        // The system restarts the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag ends the reader loop, whose finally closes the tun and stops the
        // service.
        setVpnRunningStatus(false);
        FilterServiceHelper.onVpnServiceDestroy();
        super.onDestroy();
    }

    public boolean vpnRunningStatus() {
        return isRunning;
    }

    public void setVpnRunningStatus(boolean isRunning) {
        this.isRunning = isRunning;
    }

    /**
     * Reads packets from the tun until the running flag is cleared or the tun is closed. The tun
     * is non-blocking: a read of 0 means nothing waits, so the loop sleeps a little and reads
     * again, and clearing the flag ends it within a few milliseconds.
     */
    @Override
    public void run() {
        try (FileInputStream in = new FileInputStream(tun.getFileDescriptor());
             FileOutputStream out = new FileOutputStream(tun.getFileDescriptor())) {
            tunOutput = out;
            FilterServiceHelper.onVpnStart();
            // The stream's channel answers 0 on a non-blocking descriptor with nothing waiting,
            // where the stream itself would throw.
            FileChannel tunInput = in.getChannel();
            byte[] packet = new byte[32767];
            ByteBuffer buffer = ByteBuffer.wrap(packet);
            while (isRunning) {
                buffer.clear();
                int size = tunInput.read(buffer);
                // A negative count means the descriptor is closed.
                if (size < 0)
                    break;
                if (size == 0) {
                    Thread.sleep(10);
                    continue;
                }
                // One read is one packet on a tun; packets that arrive together are taken one by one.
                int offset = 0;
                // 20 bytes is the smallest IPv4 header.
                while (size - offset >= 20) {
                    // The IPv4 total length sits in bytes 2 and 3.
                    int length = CommonMethods.readShort(packet, offset + 2) & 0xFFFF;
                    // A length shorter than a header or running past the read ends processing of
                    // the rest of that read.
                    if (length < 20 || offset + length > size)
                        break;
                    // Each packet gets its own copy because the read buffer is reused while a
                    // forwarded query still holds its headers on another thread.
                    byte[] one = new byte[length];
                    System.arraycopy(packet, offset, one, 0, length);
                    onIPPacketReceived(one);
                    offset += length;
                }
            }
        } catch (Exception e) {
            Log.i(Tag, e.toString());
        } finally {
            // On any exit the flag is cleared, running forwards are interrupted and the tun is
            // closed, in that order.
            isRunning = false;
            dnsExecutor.shutdownNow();
            try {
                tun.close();
            } catch (Exception e) {
                Log.i(Tag, e.toString());
            }
            tun = null;
            FilterServiceHelper.onVpnEnd();
            stopSelf();
        }
    }

    private void onIPPacketReceived(byte[] packet) {
        try {
            IPHeader ipHeader = new IPHeader(packet, 0);
            // The tun has only an IPv4 address and route.
            if (ipHeader.getVersion() != 4)
                return;
            int headerLength = ipHeader.getHeaderLength();
            // Only DNS queries to the tunnel get a reply; nothing is written back for any other
            // packet.
            if (ipHeader.getProtocol() == IPHeader.TCP) {
                // DNS over TLS and other blocked ports get no answer at all.
                int port = CommonMethods.readShort(packet, headerLength + 2) & 0xFFFF;
                if (Filter.isPortBlocked(port))
                    Log.i(Tag, "Dropped TCP to port " + port);
            } else if (ipHeader.getProtocol() == IPHeader.UDP) {
                UDPHeader udpHeader = new UDPHeader(packet, headerLength);
                // Only queries sent to the tunnel's DNS address on port 53 are handled.
                if (ipHeader.getDestinationIP() == dnsIpInt && udpHeader.getDestinationPort() == 53)
                    onDnsQuery(ipHeader, udpHeader);
            }
        } catch (Exception e) {
            // A malformed packet is skipped.
            Log.i(Tag, e.toString());
        }
    }

    private void onDnsQuery(IPHeader ipHeader, UDPHeader udpHeader) {
        int dnsOffset = udpHeader.m_Offset + UDPHeader.HEADER_SIZE;
        // The UDP length includes its 8-byte header: a length of 40 leaves 32 DNS bytes. A length
        // past the packet makes the copy throw, and the packet is skipped.
        int dnsLength = (udpHeader.getTotalLength() & 0xFFFF) - UDPHeader.HEADER_SIZE;
        byte[] query = new byte[dnsLength];
        System.arraycopy(ipHeader.m_Data, dnsOffset, query, 0, dnsLength);
        // The copy starts at the DNS header, so index 0 is the header, as FromBytes requires.
        DnsPacket dnsPacket = DnsPacket.FromBytes(ByteBuffer.wrap(query));
        // A query without questions gets no reply.
        if (dnsPacket.Questions.length == 0)
            return;
        // Only the first question decides the outcome.
        String domain = dnsPacket.Questions[0].Domain;

        // Order matters: own records first, then the black list, and only then the white list
        // picks a resolver. A result of 0 means no record.
        int recordIp = DnsFilter.findRecord(domain);
        if (recordIp != 0) {
            sendDnsAnswer(ipHeader, udpHeader, dnsPacket.ToAnswer(recordIp));
        } else if (Filter.isBadDomain(domain, false)) {
            sendDnsAnswer(ipHeader, udpHeader, dnsPacket.ToAnswer(BlockedIp));
        } else {
            int upstream = Filter.isGoodDomain(domain) ? FilterServiceHelper.unSafeDnsInt : FilterServiceHelper.safeDnsInt;
            // The forward runs off the reader thread so that a resolver waiting up to DnsTimeout
            // does not hold up other packets.
            dnsExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    forwardQuery(ipHeader, udpHeader, query, domain, upstream);
                }
            });
        }
    }

    /**
     * Asks the upstream resolver on a protected socket, so the query does not loop back into the
     * tunnel, and passes its answer back; an answer the family-safe resolver gives for a blocked
     * site is written to history first.
     */
    private void forwardQuery(IPHeader ipHeader, UDPHeader udpHeader, byte[] query, String domain, int upstream) {
        try (DatagramSocket socket = new DatagramSocket()) {
            // The socket must be protected before the send, or the query would route back into the
            // tunnel.
            FilterServiceHelper.protect(socket);
            // On timeout receive throws, the error is logged and the client gets no reply.
            socket.setSoTimeout(DnsTimeout);
            socket.send(new DatagramPacket(query, query.length, CommonMethods.ipIntToInet4Address(upstream), UpstreamDnsPort));
            // A reply longer than 4096 bytes is cut to this buffer.
            DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
            socket.receive(reply);
            byte[] answer = new byte[reply.getLength()];
            System.arraycopy(reply.getData(), 0, answer, 0, answer.length);

            // A reply that cannot be parsed throws here and is not passed on.
            for (DnsPacket.Resource r : DnsPacket.FromBytes(ByteBuffer.wrap(answer)).Answers) {
                // One blocking address among the A records is enough for a single history entry.
                if (r.Type == DnsPacket.TYPE_A && Filter.isDnsBlocking(r.getIp())) {
                    Filter.addToHistory(domain, false, "Blocked");
                    break;
                }
            }
            // The resolver's reply is passed on byte for byte, keeping the query's id.
            sendDnsAnswer(ipHeader, udpHeader, answer);
        } catch (Exception e) {
            Log.i(Tag, domain + ": " + e);
        }
    }

    /**
     * Wraps a DNS message in a UDP packet from the tunnel's DNS address back to the asking port.
     */
    private void sendDnsAnswer(IPHeader query, UDPHeader queryUdp, byte[] dns) {
        // A 20-byte IP header without options.
        byte[] packet = new byte[20 + UDPHeader.HEADER_SIZE + dns.length];
        IPHeader ipHeader = new IPHeader(packet, 0);
        ipHeader.Default();
        ipHeader.setTotalLength(packet.length);
        ipHeader.setProtocol(IPHeader.UDP);
        // Addresses and ports are swapped so the reply seems to come from the address that was
        // asked.
        ipHeader.setSourceIP(query.getDestinationIP());
        ipHeader.setDestinationIP(query.getSourceIP());
        UDPHeader udpHeader = new UDPHeader(packet, 20);
        udpHeader.setSourcePort(queryUdp.getDestinationPort());
        udpHeader.setDestinationPort(queryUdp.getSourcePort());
        udpHeader.setTotalLength(UDPHeader.HEADER_SIZE + dns.length);
        System.arraycopy(dns, 0, packet, 20 + UDPHeader.HEADER_SIZE, dns.length);
        FilterServiceHelper.sendUDPPacket(ipHeader, udpHeader);
    }

    /**
     * Fills in both checksums and writes the packet to the tun.
     */
    public void sendUDPPacket(IPHeader ipHeader, UDPHeader udpHeader) {
        try {
            CommonMethods.ComputeIPChecksum(ipHeader);
            CommonMethods.ComputeUDPChecksum(ipHeader, udpHeader);
            // Reader and forward threads both write; the lock keeps each packet a single whole
            // write.
            synchronized (this) {
                // tunOutput is null until the reader loop has opened the tun.
                if (tunOutput != null)
                    tunOutput.write(ipHeader.m_Data, ipHeader.m_Offset, ipHeader.getTotalLength());
            }
        } catch (Exception e) {
            Log.i(Tag, e.toString());
        }
    }
}
