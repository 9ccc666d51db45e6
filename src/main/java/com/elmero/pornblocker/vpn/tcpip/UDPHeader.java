/*
 * The 8-byte UDP header is read and written at fixed offsets from m_Offset in the shared packet
 * array, like IPHeader. CommonMethods.ComputeUDPChecksum takes the datagram length from
 * getTotalLength, so the length must be set before the checksum is computed.
 */
package com.elmero.pornblocker.vpn.tcpip;

/**
 * View over a UDP header inside a packet buffer; reads and writes go straight to the buffer.
 */
public class UDPHeader {
    public static final int HEADER_SIZE = 8;

    static final short offset_src_port = 0;
    static final short offset_dest_port = 2;
    static final short offset_tlen = 4;
    static final short offset_crc = 6;

    public byte[] m_Data;
    public int m_Offset;

    public UDPHeader(byte[] data, int offset) {
        this.m_Data = data;
        this.m_Offset = offset;
    }

    public int getSourcePort() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_src_port) & 0xFFFF;
    }

    public void setSourcePort(int value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_src_port, (short) value);
    }

    public int getDestinationPort() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_dest_port) & 0xFFFF;
    }

    public void setDestinationPort(int value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_dest_port, (short) value);
    }

    /**
     * Unlike the port getters this returns the raw short, so lengths above 32767 read as negative
     * unless the caller masks them with 0xFFFF, as ComputeUDPChecksum does.
     */
    public short getTotalLength() {
        return CommonMethods.readShort(m_Data, m_Offset + offset_tlen);
    }

    public void setTotalLength(int value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_tlen, (short) value);
    }

    public void setCrc(short value) {
        CommonMethods.writeShort(m_Data, m_Offset + offset_crc, value);
    }
}
