package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the upstream DNS resolvers (the family-safe one and the plain one are outside
 * servers). It answers A queries over UDP from a hosts-style file, "address name [name...]" per
 * line; a name it does not hold gets NXDOMAIN, another query type an empty answer.
 * Run: java stubs/servers/DnsServer.java address port hosts-file
 */
public class DnsServer implements Runnable {
    private final DatagramSocket socket;
    private final Map<String, byte[]> hosts = new HashMap<>();

    public DnsServer(String address, int port, Path hostsFile) throws IOException {
        for (String line : Files.readAllLines(hostsFile)) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < parts.length; i++)
                hosts.put(parts[i].toLowerCase(), InetAddress.getByName(parts[0]).getAddress());
        }
        socket = new DatagramSocket(new InetSocketAddress(address, port));
    }

    public static void main(String[] args) throws IOException {
        DnsServer server = new DnsServer(args[0], Integer.parseInt(args[1]), Paths.get(args[2]));
        System.out.println("DNS resolver on " + args[0] + ":" + server.getPort());
        server.run();
    }

    /** Starts answering on a daemon thread. */
    public DnsServer start() {
        Thread t = new Thread(this, "dns-stand-in");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                socket.receive(query);
                byte[] answer = answer(ByteBuffer.wrap(query.getData(), 0, query.getLength()));
                socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
            } catch (Exception e) {
                if (!socket.isClosed()) System.err.println("DNS stand-in: " + e);
            }
        }
    }

    /** Reads the first question, labels only, and builds the reply with the question echoed. */
    private byte[] answer(ByteBuffer q) {
        short id = q.getShort();
        q.position(12);
        StringBuilder name = new StringBuilder();
        for (int len; (len = q.get() & 0xFF) > 0; ) {
            byte[] label = new byte[len];
            q.get(label);
            name.append(name.length() > 0 ? "." : "").append(new String(label));
        }
        short type = q.getShort();
        q.getShort();
        int questionEnd = q.position();
        byte[] address = hosts.get(name.toString().toLowerCase());

        ByteBuffer a = ByteBuffer.allocate(512);
        a.putShort(id);
        // The flags are fixed and always set recursion desired, whereas a real DNS server copies
        // that bit from the query.
        a.putShort((short) (address == null ? 0x8183 : 0x8180));
        a.putShort((short) 1);
        boolean hasAnswer = address != null && type == 1;
        a.putShort((short) (hasAnswer ? 1 : 0));
        a.putShort((short) 0);
        a.putShort((short) 0);
        a.put(q.array(), 12, questionEnd - 12);
        if (hasAnswer) {
            // The TTL is always 300 seconds here, where a real resolver gives the record's own
            // remaining TTL.
            a.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(300).putShort((short) 4).put(address);
        }
        byte[] out = new byte[a.position()];
        System.arraycopy(a.array(), 0, out, 0, out.length);
        return out;
    }
}
