package com.elmero.pornblocker.vpn.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.elmero.pornblocker.TestSupport;
import com.elmero.pornblocker.activities.domains.Domain;
import com.elmero.pornblocker.activities.history.History;
import com.elmero.pornblocker.activities.settings.SettingsActivity;
import com.elmero.pornblocker.activities.storage.Storage;
import com.elmero.pornblocker.activities.utils.Utils;
import com.elmero.pornblocker.vpn.dns.DnsPacket;
import com.elmero.pornblocker.vpn.util.FilterServiceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubs.DnsServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunStandIn.ShadowBuilder.class, TunStandIn.ShadowTunVpnService.class})
public class FilterVpnServiceTest {
    private Application app;
    private DnsServer family;
    private DnsServer plain;
    private ServiceController<FilterMainService> mainService;
    // Slot 0 records the start callback and slot 1 the end callback; the array lets the anonymous
    // listener set them.
    private final boolean[] events = new boolean[2];

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStorage();
        app = RuntimeEnvironment.getApplication();
        Path familyHosts = Files.createTempFile("family", ".hosts");
        Files.writeString(familyHosts, "185.228.168.254 adult.example\n1.1.1.1 plain.example white.example\n");
        Path plainHosts = Files.createTempFile("plain", ".hosts");
        Files.writeString(plainHosts, "2.2.2.2 plain.example white.example adult.example\n");
        family = new DnsServer("127.0.0.1", 0, familyHosts).start();
        // Both servers share one port on different loopback addresses, so the single
        // UpstreamDnsPort reaches either one; plain takes the port that family reports.
        plain = new DnsServer("127.0.0.2", family.getPort(), plainHosts).start();
        FilterServiceHelper.safeDns = "127.0.0.1";
        FilterServiceHelper.unSafeDns = "127.0.0.2";
        FilterVpnService.UpstreamDnsPort = family.getPort();

        Storage.setBadDomains(List.of(new Domain("https://bad.example")), app);
        Storage.setGoodDomains(List.of(new Domain("https://white.example")), app);
        // An active trial, so the subscription check that starting runs leaves protection on.
        Storage.setTrialStartTime(Utils.GetUnixTime(), app);
    }

    @After
    public void tearDown() {
        // A test that destroys the service itself sets this field to null, so the service is not
        // destroyed twice.
        if (mainService != null) mainService.destroy();
        family.close();
        plain.close();
    }

    private void startProtection() {
        FilterServiceHelper.setVpnStatusListener(new FilterServiceHelper.VpnStatusListener() {
            @Override
            public void onVpnStart() {
                events[0] = true;
            }

            @Override
            public void onVpnEnd() {
                events[1] = true;
            }
        });
        FilterServiceHelper.setIsPrepared(false);
        // VPN consent already given.
        ShadowVpnService.setPrepareResult(null);
        FilterServiceHelper.changeMainRunningStatus(app, true);
        Intent main = shadowOf(app).getNextStartedService();
        assertEquals(FilterMainService.class.getName(), main.getComponent().getClassName());
        // Robolectric only records the start intent, so the service is created and given
        // onStartCommand here; it then queues the VPN service's intent, which is handled the same
        // way.
        mainService = Robolectric.buildService(FilterMainService.class, main).create().startCommand(0, 1);
        Intent vpn = shadowOf(app).getNextStartedService();
        assertEquals(FilterVpnService.class.getName(), vpn.getComponent().getClassName());
        Robolectric.buildService(FilterVpnService.class, vpn).create().startCommand(0, 1);
        // The VPN comes up asynchronously, so this waits for both the start callback and the
        // helper's running status.
        TestSupport.waitFor(() -> events[0] && FilterServiceHelper.vpnRunningStatus());
    }

    @Test
    public void filtersDnsThroughTheTunUntilStopped() throws Exception {
        startProtection();
        assertTrue(Storage.isWorking);

        assertEquals("0.0.0.0", ask("www.bad.example"));
        assertEquals("2.2.2.2", ask("white.example"));
        assertEquals("1.1.1.1", ask("plain.example"));
        assertEquals("185.228.168.254", ask("adult.example"));
        List<String> hosts = new ArrayList<>();
        for (History h : Storage.getHistory(app)) hosts.add(h.Host);
        assertEquals(List.of("adult.example", "bad.example"), hosts);

        // DNS over TLS is dropped: no answer comes back.
        TunStandIn.appSide.write(ByteBuffer.wrap(tcpPacket(853)));
        // No packet within 300 ms counts as dropped.
        assertNull(readPacket(300));

        mainService.destroy();
        mainService = null;
        // Destroying the main service must end the VPN, which is reported through the end
        // callback.
        TestSupport.waitFor(() -> events[1]);
        assertFalse(FilterServiceHelper.vpnRunningStatus());
    }

    @Test
    public void youtubeSafeModeSwitchedOnWhileRunningAnswersTheRestrictedAddress() throws Exception {
        startProtection();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreference youtube = (SwitchPreference) fragment.findPreference("pref_youtube_safe_mode");
        // Calls the switch's change listener with true, as a tap would, while the VPN runs, so the
        // very next query must already see the new setting.
        youtube.getOnPreferenceChangeListener().onPreferenceChange(youtube, true);
        assertEquals("216.239.38.119", ask("m.youtube.com"));
        assertEquals("1.1.1.1", ask("plain.example"));
    }

    private static final int APP_IP = 0x0A0A0A01;
    private static final int DNS_IP = 0x0A0A0A02;

    private String ask(String name) throws Exception {
        ByteBuffer dns = ByteBuffer.allocate(512);
        // Query id 0x1234, flags 0x0100 (recursion desired), one question and zero other counts;
        // the reply must carry the same id.
        dns.putShort((short) 0x1234).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        DnsPacket.WriteDomain(name, dns);
        dns.putShort((short) 1).putShort((short) 1);
        int dnsLength = dns.position();
        ByteBuffer p = ByteBuffer.allocate(28 + dnsLength);
        // 0x45 means IPv4 with a 20-byte header, and 28 is that plus the 8-byte UDP header; TTL
        // 64, protocol 17 (UDP), both checksums 0, ports 40000 to 53.
        p.put((byte) 0x45).put((byte) 0).putShort((short) (28 + dnsLength)).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0)
                .putInt(APP_IP).putInt(DNS_IP)
                .putShort((short) 40000).putShort((short) 53).putShort((short) (8 + dnsLength)).putShort((short) 0)
                .put(dns.array(), 0, dnsLength);
        TunStandIn.appSide.write(ByteBuffer.wrap(p.array()));

        byte[] answer = readPacket(5000);
        ByteBuffer a = ByteBuffer.wrap(answer);
        // Summing a valid IPv4 header, checksum field included, in one's complement gives 0.
        assertEquals(0, checksum(answer, 0, 20));
        assertEquals(DNS_IP, a.getInt(12));
        assertEquals(APP_IP, a.getInt(16));
        assertEquals(53, a.getShort(20));
        // 40000 does not fit a signed short and reads back as -25536, hence the mask; 53 fits and
        // needs none.
        assertEquals(40000, a.getShort(22) & 0xFFFF);
        // The DNS message follows the 28 header bytes; slice() gives it index 0 so its name
        // pointers resolve.
        DnsPacket reply = DnsPacket.FromBytes(ByteBuffer.wrap(answer, 28, answer.length - 28).slice());
        assertEquals(0x1234, reply.Id);
        return InetAddress.getByAddress(reply.Answers.get(0).Data).getHostAddress();
    }

    private static byte[] tcpPacket(int port) {
        ByteBuffer p = ByteBuffer.allocate(40);
        // A 20-byte IPv4 header with protocol 6 (TCP), followed by a TCP header in which only the
        // ports are set; 853 is the DNS over TLS port.
        p.put((byte) 0x45).put((byte) 0).putShort((short) 40).putInt(0).put((byte) 64).put((byte) 6).putShort((short) 0)
                .putInt(APP_IP).putInt(DNS_IP).putShort((short) 40001).putShort((short) port);
        return p.array();
    }

    private static byte[] readPacket(long millis) throws Exception {
        // A non-blocking read returns 0 when nothing is waiting, which lets the loop sleep and
        // check the deadline.
        TunStandIn.appSide.configureBlocking(false);
        ByteBuffer header = ByteBuffer.allocate(4);
        long end = System.currentTimeMillis() + millis;
        while (header.hasRemaining() && System.currentTimeMillis() < end) {
            if (TunStandIn.appSide.read(header) == 0) Thread.sleep(5);
        }
        if (header.hasRemaining()) return null;
        // Bytes 2 and 3 hold the IPv4 total length, read unsigned; the 4 bytes already read are
        // put back first.
        ByteBuffer packet = ByteBuffer.allocate(header.getShort(2) & 0xFFFF);
        packet.put(header.array());
        // Only the header wait is bounded by millis; after it, this loop reads until the full
        // length arrives.
        while (packet.hasRemaining()) {
            if (TunStandIn.appSide.read(packet) == 0) Thread.sleep(5);
        }
        return packet.array();
    }

    private static int checksum(byte[] data, int offset, int length) {
        long sum = 0;
        // Adds big-endian 16-bit words, so the length must be even, as 20 is.
        for (int i = offset; i < offset + length; i += 2) sum += ((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF);
        while ((sum >> 16) > 0) sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }
}
