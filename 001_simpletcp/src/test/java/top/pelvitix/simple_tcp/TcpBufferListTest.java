package top.pelvitix.simple_tcp;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

public class TcpBufferListTest {
    private static final byte[] HEAD = {(byte) 0xAA};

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
        list.insertOriginData(bytes(0x01, 0xAA, 0, 0, 0, 3, 'a'));
        assertNull(list.checkForData());
        list.insertOriginData(bytes('b', 'c'));
        assertArrayEquals("abc".getBytes(), list.checkForData());
    }

    @Test
    public void lengthOutOfRangeIsDropped() {
        //负的长度:逐位丢弃,直到下一个有效的包头
        TcpBufferList list = new TcpBufferList(HEAD, null, true);
        list.insertOriginData(bytes(0xAA, 0xFF, 0xFF, 0xFF, 0xFF, 0xAA, 0, 0, 0, 1, 'z'));
        assertArrayEquals("z".getBytes(), list.checkForData());

        //有包尾时,长度超过已收到的正文:整条消息丢弃
        TcpBufferList tailed = new TcpBufferList(HEAD, bytes(0x0A), true);
        tailed.insertOriginData(bytes(0xAA, 0, 0, 0, 9, 'h', 'i', 0x0A));
        assertNull(tailed.checkForData());
        tailed.insertOriginData(bytes(0xAA, 0, 0, 0, 2, 'h', 'i', 0x0A));
        assertArrayEquals("hi".getBytes(), tailed.checkForData());
    }
}
