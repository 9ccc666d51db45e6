/*
 * Parses and writes one DNS question entry (name, type, class) at a ByteBuffer's current position,
 * and records where the entry sits and how many bytes it takes. FromBytes and ToBytes both move
 * the buffer past the entry, so questions must be read or written in packet order.
 */
package com.elmero.pornblocker.vpn.dns;

import java.nio.ByteBuffer;

public class Question
{
    public String Domain;
    public short Type;
    public short Class;

    private int offset;
    private int length;

    public int Offset()
    {
        return offset;
    }

    public int Length()
    {
        return length;
    }

    public static Question FromBytes(ByteBuffer buffer)
    {
        Question q = new Question();
        // This offset counts from the start of the backing array, because arrayOffset is added.
        // ToBytes instead records a position inside the buffer, so the two differ when the buffer
        // does not start at array index 0.
        q.offset = buffer.arrayOffset() + buffer.position();
        q.Domain = DnsPacket.ReadDomain(buffer, buffer.arrayOffset());
        q.Type = buffer.getShort();
        q.Class = buffer.getShort();
        // The length covers the encoded name plus 4 bytes for the two shorts.
        q.length = buffer.arrayOffset() + buffer.position() - q.offset;
        return q;
    }

    public void ToBytes(ByteBuffer buffer)
    {
        this.offset = buffer.position();
        DnsPacket.WriteDomain(this.Domain, buffer);
        buffer.putShort(this.Type);
        buffer.putShort(this.Class);
        this.length = buffer.position() - this.offset;
    }
}
