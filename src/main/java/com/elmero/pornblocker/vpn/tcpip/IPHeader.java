/*
 * Fixed byte offsets from m_Offset locate each IPv4 field in a shared packet array, and every
 * getter and setter goes through CommonMethods' big-endian helpers, so a change is seen at once by
 * anything else reading that array. CommonMethods.ComputeIPChecksum uses getHeaderLength to bound
 * its sum, and the UDP checksum sums the source and destination addresses as one 8-byte run
 * starting at offset_src_ip.
 */
package com.elmero.pornblocker.vpn.tcpip;

/**
 * View over an IPv4 header inside a packet buffer; reads and writes go straight to the buffer.
 */
public class IPHeader {
    /**
     * These values go in the protocol byte; UDP is also added into the UDP pseudo-header sum.
     */
    public static final byte TCP = 6;
    public static final byte UDP = 17;

    static final int offset_ver_ihl = 0;
    static final int offset_tos = 1;
    static final int offset_tlen = 2;
    static final int offset_identification = 4;
    static final int offset_flags_fo = 6;
    static final int offset_ttl = 8;
    static final int offset_proto = 9;
    static final int offset_crc = 10;
    static final int offset_src_ip = 12;
    static final int offset_dest_ip = 16;

    public byte[] m_Data;
    public int m_Offset;

    public IPHeader(byte[] data, int offset) {
        this.m_Data = data;
        this.m_Offset = offset;
    }

    /**
     * A plain header of 20 bytes with no options, don't-fragment set and a TTL of 64.
     */
    public void Default() {
        // The high nibble 4 is the version and the low nibble 5 counts 32-bit words, so
        // getHeaderLength gives 5 × 4 = 20. Total length, protocol, checksum and both addresses
        // keep their old values, so the caller must set them.
        m_Data[m_Offset + offset_ver_ihl] = 0x45;
        m_Data[m_Offset + offset_tos] = 0;
        CommonMethods.writeShort(m_Data, m_Offset + offset_identification, (short) 0);
        // 0x4000 is bit 14 of the flags-and-offset word, so the fragment offset stays zero.
        CommonMethods.writeShort(m_Data, m_Offset + offset_flags_fo, (short) 0x4000);
        m_Data[m_Offset + offset_ttl] = 64;
    }

    public int getVersion() {
        return (m_Data[m_Offset + offset_ver_ihl] >> 4) & 0x0F;
    }

    public int getHeaderLength() {
        // Example: a first byte of 0x46 gives 6 × 4 = 24 bytes.
        return (m_Data[m_Offset + offset_ver_ihl] & 0x0F) * 4;
    }

    public int getTotalLength() {
        // The 0xFFFF mask keeps lengths above 32767 positive instead of negative shorts.
        return CommonMethods.readShort(m_Data, m_Offset + offset_tlen) & 0xFFFF;
    }

    public void setTotalLength(int value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_tlen, (short) value);
    }

    public byte getProtocol() {
        return m_Data[m_Offset + offset_proto];
    }

    public void setProtocol(byte value) {
        m_Data[m_Offset + offset_proto] = value;
    }

    public void setCrc(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_crc, value);
    }

    public int getSourceIP() {
        return CommonMethods.readInt(m_Data, m_Offset + offset_src_ip);
    }

    public void setSourceIP(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + offset_src_ip, value);
    }

    public int getDestinationIP() {
        return CommonMethods.readInt(m_Data, m_Offset + offset_dest_ip);
    }

    public void setDestinationIP(int value) {
        CommonMethods.writeInt(m_Data, m_Offset + offset_dest_ip, value);
    }
}
