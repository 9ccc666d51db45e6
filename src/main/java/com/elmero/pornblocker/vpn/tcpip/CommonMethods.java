package com.elmero.pornblocker.vpn.tcpip;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Byte helpers for IPv4 packets: big-endian reads and writes, address conversion and the
 * Internet checksum.
 */
public class CommonMethods {

    /**
     * "1.2.3.4" gives 0x01020304; a string that is not a dotted IPv4 address throws.
     */
    public static int ipStringToInt(String ip) {
        // split takes a regex, so the dot is escaped; an unescaped "." would match every
        // character. A part that is not a number makes parseInt throw NumberFormatException.
        String[] parts = ip.split("\\.");
        if (parts.length != 4)
            throw new IllegalArgumentException("Not an IPv4 address: " + ip);
        int result = 0;
        for (String part : parts) {
            int b = Integer.parseInt(part);
            if (b < 0 || b > 255)
                throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            result = (result << 8) | b;
        }
        return result;
    }

    public static InetAddress ipIntToInet4Address(int ip) throws UnknownHostException {
        // The casts keep only the low 8 bits of each shift, giving the bytes most significant
        // first: 0x0A000001 gives {10, 0, 0, 1}.
        return InetAddress.getByAddress(new byte[]{(byte) (ip >>> 24), (byte) (ip >>> 16), (byte) (ip >>> 8), (byte) ip});
    }

    public static int readInt(byte[] data, int offset) {
        // Java bytes are signed, so each byte is masked with 0xFF; without it 0x80 would widen to
        // 0xFFFFFF80 and set the upper bits.
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    public static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    /**
     * One's-complement sum of 16-bit words, added to sum, with an odd last byte padded by zero.
     */
    public static long checksum(long sum, byte[] data, int offset, int length) {
        int i = offset;
        for (; length > 1; length -= 2, i += 2)
            sum += readShort(data, i) & 0xFFFF;
        if (length > 0)
            sum += (data[i] & 0xFF) << 8;
        return sum;
    }

    private static short fold(long sum) {
        // Folding one carry can make another, so this repeats until none is left: 0x2FFFF gives
        // 0x10001, then 0x0002.
        while ((sum >> 16) > 0)
            sum = (sum & 0xFFFF) + (sum >> 16);
        return (short) ~sum;
    }

    public static void ComputeIPChecksum(IPHeader ipHeader) {
        // The checksum field lies inside the summed bytes, so it must be zero before summing.
        ipHeader.setCrc((short) 0);
        ipHeader.setCrc(fold(checksum(0, ipHeader.m_Data, ipHeader.m_Offset, ipHeader.getHeaderLength())));
    }

    /**
     * The UDP checksum covers a pseudo header (both addresses, protocol and UDP length) and the
     * whole datagram.
     */
    public static void ComputeUDPChecksum(IPHeader ipHeader, UDPHeader udpHeader) {
        // getTotalLength returns a signed short; the mask keeps lengths above 32767 positive.
        int length = udpHeader.getTotalLength() & 0xFFFF;
        // The 8 bytes from the source address cover both the source and destination addresses.
        long sum = checksum(0, ipHeader.m_Data, ipHeader.m_Offset + IPHeader.offset_src_ip, 8);
        // Protocol and UDP length complete the pseudo header; the protocol's zero padding byte
        // adds nothing.
        sum += IPHeader.UDP + length;
        // Zeroed first, since the checksum field is inside the datagram that is summed.
        udpHeader.setCrc((short) 0);
        short crc = fold(checksum(sum, udpHeader.m_Data, udpHeader.m_Offset, length));
        // A computed zero is sent as all ones, since zero means "no checksum" in UDP.
        udpHeader.setCrc(crc == 0 ? (short) 0xFFFF : crc);
    }
}
