/*
 * Builds a compressed DNS response by hand and checks that DnsPacket.FromBytes resolves the names
 * and the A address, also when the message sits at an offset. It also checks that it throws on a
 * cut-short message or on a name that points at itself.
 */
package com.elmero.pornblocker.vpn.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DnsPacketTest {

    private static byte[] answer() {
        ByteBuffer b = ByteBuffer.allocate(128);
        // The header is id 7, flags 0x8180 (a response with recursion), one question, two answers
        // and four zero bytes of other counts, so the question name starts at offset 12.
        b.putShort((short) 7).putShort((short) 0x8180).putShort((short) 1).putShort((short) 2).putInt(0);
        DnsPacket.WriteDomain("www.example.com", b);
        b.putShort((short) 1).putShort((short) 1);
        // A CNAME whose name points at the question's name, then an A record for "mail" plus a
        // pointer to "example.com" inside the question's name.
        b.putShort((short) 0xC00C).putShort((short) 5).putShort((short) 1).putInt(60).putShort((short) 2).putShort((short) 0xC010);
        b.put((byte) 4).put("mail".getBytes()).putShort((short) 0xC010);
        b.putShort((short) 1).putShort((short) 1).putInt(60).putShort((short) 4).putInt(0x01020304);
        // Only the bytes written, not all 128, form the packet.
        byte[] out = new byte[b.position()];
        System.arraycopy(b.array(), 0, out, 0, out.length);
        return out;
    }

    @Test
    public void readsCompressedNamesAndRefusesBrokenPackets() {
        byte[] data = answer();
        DnsPacket packet = DnsPacket.FromBytes(ByteBuffer.wrap(data));
        assertEquals("www.example.com", packet.Questions[0].Domain);
        assertEquals("www.example.com", packet.Answers.get(0).Domain);
        assertEquals("mail.example.com", packet.Answers.get(1).Domain);
        assertEquals(0x01020304, packet.Answers.get(1).getIp());

        // Inside a larger packet, pointers still count from the DNS header.
        byte[] framed = new byte[data.length + 28];
        System.arraycopy(data, 0, framed, 28, data.length);
        // slice() puts the DNS header at index 0, so pointer offsets such as 12 land on it and not
        // on the 28 leading bytes.
        assertEquals("mail.example.com", DnsPacket.FromBytes(ByteBuffer.wrap(framed, 28, data.length).slice()).Answers.get(1).Domain);

        // Dropping 3 bytes leaves one of the last A record's four address bytes, so reading the
        // address runs off the end.
        byte[] truncated = new byte[data.length - 3];
        System.arraycopy(data, 0, truncated, 0, truncated.length);
        try {
            DnsPacket.FromBytes(ByteBuffer.wrap(truncated));
            fail();
        } catch (BufferUnderflowException expected) {
        }

        // A pointer to itself would loop for ever.
        byte[] looping = data.clone();
        // Offsets 12 and 13 become 0xC00C, a pointer from the question's name to itself.
        looping[12] = (byte) 0xC0;
        looping[13] = 12;
        try {
            DnsPacket.FromBytes(ByteBuffer.wrap(looping));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
