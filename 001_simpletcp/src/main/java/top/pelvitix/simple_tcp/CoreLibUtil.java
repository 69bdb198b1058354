/*
 * Static, stateless byte-array helpers for framing code. They cover searching for a marker,
 * copying a slice, reading a four-byte big-endian int, splitting data into fixed-size packets, and
 * hex text for logs.
 */
package top.pelvitix.simple_tcp;

import java.util.ArrayList;
import java.util.List;

/**
 * 字节数组工具类
 */
public class CoreLibUtil {

    /**
     * target在source中第一次出现的下标,没有则返回-1;target为null(未设置)时视为在0处
     */
    public static int indexOf(byte[] source, byte[] target) {
        // A null target matches at 0. An empty target also returns 0, because the inner loop ends
        // at once with j == 0. If source is shorter than target, the loop never runs and the
        // method returns -1. Example: searching "y>>ju<nk<<a" for "<<" returns 8.
        if (target == null) return 0;
        for (int i = 0; i <= source.length - target.length; i++) {
            int j = 0;
            while (j < target.length && source[i + j] == target[j]) j++;
            if (j == target.length) return i;
        }
        return -1;
    }

    public static byte[] toBytes(List<Byte> list) {
        byte[] result = new byte[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * 从begin开始截取count个byte
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] result = new byte[count];
        System.arraycopy(src, begin, result, 0, count);
        return result;
    }

    /**
     * 4个byte转int,大端(网络字节序)
     */
    public static int byteArrayToInt(byte[] b) {
        // Masking each byte with 0xFF stops sign extension. So {0,0,0,3} gives 3 and {FF,FF,FF,FF}
        // gives -1.
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }

    /**
     * 按size拆包,最后一包可能不足size
     */
    public static List<byte[]> getListByteArray(byte[] data, int size) {
        List<byte[]> list = new ArrayList<>();
        // Every packet is size bytes except possibly the last. For example, 7 bytes at size 3 give
        // packets of 3, 3 and 1 bytes. Empty data gives an empty list.
        for (int i = 0; i < data.length; i += size) {
            list.add(subBytes(data, i, Math.min(size, data.length - i)));
        }
        return list;
    }

    /**
     * 转为十六进制文本,用于日志
     */
    public static String toString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X ", b));
        }
        // Each byte becomes two uppercase hex digits and a space. trim drops the trailing space,
        // so {0x0A, 0xAA} becomes "0A AA".
        return sb.toString().trim();
    }
}
