package com.elmero.pornblocker.vpn.dns;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * A DNS message read from a buffer whose index 0 is the start of the DNS header, so that name
 * pointers, which count from that start, land on the right bytes.
 */
public class DnsPacket
{
    public static final short TYPE_A = 1;
    public static final short CLASS_IN = 1;

    public short Id;
    public short Flags;
    public Question[] Questions;
    public ArrayList<Resource> Answers = new ArrayList<>();

    /**
     * One answer record; Data holds the raw record data, four bytes for an A record.
     */
    public static class Resource
    {
        public String Domain;
        public short Type;
        public short Class;
        public int Ttl;
        public byte[] Data;

        public int getIp()
        {
            // Bytes are read big-endian, so the first octet lands in the top byte; fewer than four
            // bytes throws.
            return ByteBuffer.wrap(Data).getInt();
        }
    }

    /**
     * Reads the header, every question and the answer records; authority and additional records
     * are not read. A truncated or malformed message throws.
     */
    public static DnsPacket FromBytes(ByteBuffer buffer)
    {
        DnsPacket packet = new DnsPacket();
        packet.Id = buffer.getShort();
        packet.Flags = buffer.getShort();
        // The counts are unsigned 16-bit; masking makes 0x8000 read as 32768 instead of a negative
        // number.
        int questionCount = buffer.getShort() & 0xFFFF;
        int answerCount = buffer.getShort() & 0xFFFF;
        // The authority and additional counts are skipped.
        buffer.getShort();
        buffer.getShort();

        packet.Questions = new Question[questionCount];
        for (int i = 0; i < questionCount; i++)
            packet.Questions[i] = Question.FromBytes(buffer);

        for (int i = 0; i < answerCount; i++) {
            Resource r = new Resource();
            // By the class rule the header sits at the buffer's index 0, which is arrayOffset() in
            // the backing array.
            r.Domain = ReadDomain(buffer, buffer.arrayOffset());
            r.Type = buffer.getShort();
            r.Class = buffer.getShort();
            r.Ttl = buffer.getInt();
            // Record length is unsigned 16-bit.
            r.Data = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(r.Data);
            packet.Answers.add(r);
        }
        return packet;
    }

    /**
     * Reads a name of length-prefixed labels ending in a zero byte, or in a pointer (two bytes
     * starting with binary 11) to an earlier name. dnsHeaderOffset is where the DNS header starts
     * in the backing array. Pointers must point backwards, so a loop of pointers cannot hang.
     */
    public static String ReadDomain(ByteBuffer buffer, int dnsHeaderOffset)
    {
        StringBuilder sb = new StringBuilder();
        // The absolute array index where this name begins; a pointer must land below it.
        int start = buffer.arrayOffset() + buffer.position();
        int len;
        while ((len = buffer.get() & 0xFF) > 0) {
            if ((len & 0xC0) == 0xC0) {
                // The pointer is a 14-bit offset from the header: 0xC0 0x0C gives 12.
                int pointer = dnsHeaderOffset + (((len & 0x3F) << 8) | (buffer.get() & 0xFF));
                if (pointer >= start)
                    throw new IllegalArgumentException("DNS name pointer does not point backwards");
                // The view covers only the bytes before this name, and each nested read starts
                // strictly lower, so the recursion ends.
                ByteBuffer target = ByteBuffer.wrap(buffer.array(), pointer, start - pointer);
                sb.append(ReadDomain(target, dnsHeaderOffset)).append('.');
                // A pointer always ends the name.
                break;
            }
            // Lengths with top bits 01 or 10 are rejected.
            if ((len & 0xC0) != 0)
                throw new IllegalArgumentException("Bad DNS label length " + len);
            byte[] label = new byte[len];
            buffer.get(label);
            sb.append(new String(label)).append('.');
        }
        // This drops the trailing dot; a root name reads as "".
        if (sb.length() > 0)
            sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public static void WriteDomain(String domain, ByteBuffer buffer)
    {
        // null or "" writes only the closing zero byte. "a.b" writes 1 'a' 1 'b' 0, and a trailing
        // dot adds nothing because split drops trailing empty parts.
        if (domain != null && !domain.isEmpty()) {
            for (String label : domain.split("\\.")) {
                buffer.put((byte) label.length());
                buffer.put(label.getBytes());
            }
        }
        buffer.put((byte) 0);
    }

    /**
     * Builds the reply to this query with its id and first question; an A question gets one A
     * record for ip, any other type an empty answer.
     */
    public byte[] ToAnswer(int ip)
    {
        // 512 bytes is the plain UDP DNS size; a question too long for it throws
        // BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(512);
        // At least one question is needed; the caller returns early when there is none.
        Question q = Questions[0];
        boolean isA = q.Type == TYPE_A;
        buffer.putShort(Id);
        // Response, recursion desired and available, no error.
        buffer.putShort((short) 0x8180);
        // Only the first question is echoed, whatever the query held.
        buffer.putShort((short) 1);
        buffer.putShort((short) (isA ? 1 : 0));
        buffer.putShort((short) 0);
        buffer.putShort((short) 0);
        // The question starts at offset 12, right after the header, which is what the pointer
        // below depends on.
        q.ToBytes(buffer);
        if (isA) {
            // The answer's name points back at the question's name, 12 bytes into the message.
            buffer.putShort((short) 0xC00C);
            buffer.putShort(TYPE_A);
            buffer.putShort(CLASS_IN);
            // TTL of 60 seconds.
            buffer.putInt(60);
            // Record length of 4, one IPv4 address.
            buffer.putShort((short) 4);
            buffer.putInt(ip);
        }
        byte[] answer = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, answer, 0, answer.length);
        return answer;
    }
}
