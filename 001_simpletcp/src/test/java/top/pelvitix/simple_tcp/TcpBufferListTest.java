/*
 * Tests TcpBufferList. It buffers inserted bytes and returns one message body per checkForData
 * call, or null when none is complete. The cases cover the length format (head, four-byte
 * big-endian length, body), tails, noise before a head, and the mode with neither head nor tail.
 */
package top.pelvitix.simple_tcp;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

public class TcpBufferListTest {
    private static final byte[] HEAD = {(byte) 0xAA};

    /**
     * The narrowing cast lets values above 127 be written as ints; 0xAA becomes (byte) -86.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void lengthFormatSkipsJunkAndWaitsForWholeBody() {
        TcpBufferList list = new TcpBufferList(HEAD, null, true);
        // The leading 0x01 is noise. The length is 3 but only 'a' has arrived, so the first check
        // returns null.
        list.insertOriginData(bytes(0x01, 0xAA, 0, 0, 0, 3, 'a'));
        assertNull(list.checkForData());
        list.insertOriginData(bytes('b', 'c'));
        assertArrayEquals("abc".getBytes(), list.checkForData());
    }

    @Test
    public void lengthOutOfRangeIsDropped() {
        //负的长度:逐位丢弃,直到下一个有效的包头
        TcpBufferList list = new TcpBufferList(HEAD, null, true);
        // FF FF FF FF reads as -1. Bytes are dropped until the next head, whose length is 1, which
        // gives "z".
        list.insertOriginData(bytes(0xAA, 0xFF, 0xFF, 0xFF, 0xFF, 0xAA, 0, 0, 0, 1, 'z'));
        assertArrayEquals("z".getBytes(), list.checkForData());

        //有包尾时,长度超过已收到的正文:整条消息丢弃
        TcpBufferList tailed = new TcpBufferList(HEAD, bytes(0x0A), true);
        // The length is 9 but the tail comes after two body bytes. The message is discarded, so
        // the next one parses on its own.
        tailed.insertOriginData(bytes(0xAA, 0, 0, 0, 9, 'h', 'i', 0x0A));
        assertNull(tailed.checkForData());
        tailed.insertOriginData(bytes(0xAA, 0, 0, 0, 2, 'h', 'i', 0x0A));
        assertArrayEquals("hi".getBytes(), tailed.checkForData());
    }

    @Test
    public void headIsComparedAgainFromItsFirstByteAfterNoise() {
        TcpBufferList list = new TcpBufferList(bytes('A', 'B'), bytes(0x0A), true);
        // 'A' then 'X' fails the head, and 'B' is skipped as noise. Matching restarts at the
        // head's first byte, so the following "AB" is found.
        list.insertOriginData(bytes('A', 'X', 'B', 'A', 'B', 0, 0, 0, 1, 'z', 0x0A));
        assertArrayEquals("z".getBytes(), list.checkForData());
    }

    @Test
    public void tailIsFoundAfterTheLengthAndAtIndexZero() {
        //长度10的低位与包尾0x0A相同,消息分两次到达
        TcpBufferList list = new TcpBufferList(HEAD, bytes(0x0A), true);
        // The length byte 10 equals the tail byte. The tail search must start after the length
        // field, so with 5 of the 10 body bytes the check returns null.
        list.insertOriginData(bytes(0xAA, 0, 0, 0, 10, '0', '1', '2', '3', '4'));
        assertNull(list.checkForData());
        list.insertOriginData(bytes('5', '6', '7', '8', '9', 0x0A));
        assertArrayEquals("0123456789".getBytes(), list.checkForData());

        //只有包尾时,空消息的包尾在下标0
        TcpBufferList tailOnly = new TcpBufferList(null, bytes(0x0A), true);
        // The first 0x0A sits at index 0, so the first message is empty and "a" comes second.
        tailOnly.insertOriginData(bytes(0x0A, 'a', 0x0A));
        assertArrayEquals(new byte[0], tailOnly.checkForData());
        assertArrayEquals("a".getBytes(), tailOnly.checkForData());
    }

    @Test
    public void messageWithoutHeadAndTailIsTakenOnce() {
        // With no head or tail, each insert is one message. Once both are taken, checkForData
        // returns null.
        TcpBufferList list = new TcpBufferList(null, null, false);
        list.insertOriginData("ab".getBytes());
        list.insertOriginData("cd".getBytes());
        assertArrayEquals("ab".getBytes(), list.checkForData());
        assertArrayEquals("cd".getBytes(), list.checkForData());
        assertNull(list.checkForData());
    }
}
