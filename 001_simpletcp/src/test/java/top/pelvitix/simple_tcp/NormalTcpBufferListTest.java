/*
 * Tests NormalTcpBufferList framing. Each frame the list passes to the callback is appended to
 * frames, and the list is compared with the full expected frames, head and tail included.
 */
package top.pelvitix.simple_tcp;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class NormalTcpBufferListTest {
    private final List<String> frames = new ArrayList<>();

    private final BufferWorker.CallBack callBack = new BufferWorker.CallBack() {
        @Override
        public synchronized void run() {
            frames.add(new String(data));
        }
    };

    @Test
    public void dropsJunkAndStrayTailsAndJoinsSplitFrames() {
        NormalTcpBufferList list = new NormalTcpBufferList("<<".getBytes(), ">>".getBytes(), callBack);
        //没有包头的包尾被丢弃
        list.insertOriginData("x>>".getBytes());
        //包头之前的数据(含包尾和半个包头)被丢弃,等待包尾
        list.insertOriginData("y>>ju<nk<<a".getBytes());
        //拼接上一次的半帧,同一次读取中的多帧依次回调
        list.insertOriginData("b>><<c>>".getBytes());
        // Trace: "x>>" is dropped. "y>>ju<nk<<a" keeps only "<<a". Adding "b>>" completes
        // "<<ab>>", and "<<c>>" follows from the same insert.
        assertEquals(Arrays.asList("<<ab>>", "<<c>>"), frames);
    }

    @Test
    public void tailOnlyFormatNeedsNoHead() {
        // With a null head, every run of bytes up to "\n" is a frame. "b" waits until the next
        // insert brings its tail.
        NormalTcpBufferList list = new NormalTcpBufferList(null, "\n".getBytes(), callBack);
        list.insertOriginData("a\nb".getBytes());
        list.insertOriginData("\n".getBytes());
        assertEquals(Arrays.asList("a\n", "b\n"), frames);
    }
}
