package top.pelvitix.simple_tcp;

import android.os.Looper;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static top.pelvitix.simple_tcp.LoopbackPeer.bytes;
import static top.pelvitix.simple_tcp.LoopbackPeer.text;

@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {
    private LoopbackPeer peer;
    private SocketClient client;

    private final SocketClient.CallBack callBack = new SocketClient.CallBack() {
        @Override
        public void onConnectSuccess() {
            peer.events.add("connected");
        }

        @Override
        public void onConnectFailed() {
            peer.events.add("failed");
        }

        @Override
        public void onDisConnected() {
            peer.events.add("disconnected");
        }

        @Override
        public void onMessageSent(byte[] data) {
            peer.events.add("sent " + text(data));
        }

        @Override
        public void onDataReceived(byte[] data) {
            peer.received.add(text(data));
        }
    };

    @Before
    public void setUp() throws Exception {
        peer = new LoopbackPeer();
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) client.disconnect();
        peer.close();
    }

    private SocketClient.Builder builder() {
        return new SocketClient.Builder("127.0.0.1", peer.server.getLocalPort()).registerCallBack(callBack);
    }

    private void connect() throws Exception {
        client.connect();
        peer.accept();
        peer.await("connected");
    }

    private void open(SocketClient.Builder builder) throws Exception {
        if (client != null) {
            client.disconnect();
            peer.await("disconnected");
        }
        client = builder.build();
        connect();
    }

    @Test
    public void connectSucceedsAndClosedPortFails() throws Exception {
        open(builder());
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        new SocketClient.Builder("127.0.0.1", closed.getLocalPort()).registerCallBack(callBack).build().connect();
        peer.await("failed");
    }

    @Test
    public void sendFramesWithHeadAndTailInPieces() throws Exception {
        SocketClient.Builder builder = builder().setHead(bytes("[")).setTail(bytes("]")).setPackageSpaceSize(3);
        try {
            builder.build().sendData(bytes("hello"));
            fail("未连接时发送应抛出异常");
        } catch (RuntimeException expected) {
        }
        open(builder);
        client.sendData(bytes("hello"));
        assertEquals("[hello]", peer.read(7));
        peer.await("sent [hello]");
        //多条并发发送时,各自拆出的包不交错
        StringBuilder frames = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            client.sendData(bytes("abcdefghijklmnopqrstuvwxyz"));
            frames.append("[abcdefghijklmnopqrstuvwxyz]");
        }
        assertEquals(frames.toString(), peer.read(frames.length()));
    }

    @Test
    public void receiveDeliversEachWholeFrameOnce() throws Exception {
        open(builder().setHead(bytes("<")).setTail(bytes(">")));
        peer.write("junk<one><two");
        assertEquals(Arrays.asList("<one>"), peer.take(1));
        //同一次读取中的多帧按到达顺序回调
        StringBuilder frames = new StringBuilder("><three>");
        List<String> expected = new ArrayList<>(Arrays.asList("<two>", "<three>"));
        for (int i = 0; i < 50; i++) {
            frames.append("<" + i + ">");
            expected.add("<" + i + ">");
        }
        peer.write(frames.toString());
        assertEquals(expected, peer.take(expected.size()));
    }

    @Test
    public void receiveLengthUntailedAndTailOnlyFormats() throws Exception {
        open(builder().setHead(bytes("\u00AA")).setSupportLength(true));
        //同一次读取中的两条消息都回调
        peer.write("\u00AA\0\0\0\u0003abc\u00AA\0\0\0\u0002de");
        assertEquals(Arrays.asList("abc", "de"), peer.take(2));

        open(builder().setHead(bytes("\u00AA")).setTail(bytes("\n")).setSupportLength(true));
        peer.write("\u00AA\0\0\0\u0002hi\n");
        assertEquals(Arrays.asList("hi"), peer.take(1));

        open(builder());
        peer.write("ping");
        assertEquals(Arrays.asList("ping"), peer.take(1));
        peer.write("pong");
        assertEquals(Arrays.asList("pong"), peer.take(1));

        open(builder().setTail(bytes("\n")));
        peer.write("a\nb\n");
        assertEquals(Arrays.asList("a\n", "b\n"), peer.take(2));
    }

    @Test
    public void heartbeatIsSentAtOnceAndThenEveryInterval() throws Exception {
        open(builder().setHead(bytes("[")).setTail(bytes("]"))
                .setHeart(bytes("H")).setHeart_space_time(1000));
        client.startAutoHeart();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[H][H][H]", peer.read(9));
    }

    @Test
    public void disconnectByClientOrServerAndReconnect() throws Exception {
        open(builder());
        client.disconnect();
        peer.await("disconnected");
        connect();
        peer.socket.close();
        peer.await("disconnected");
    }

    @Test
    public void buildLogsErrorForHeadWithoutTailOrLength() {
        builder().setHead(bytes("<")).setTail(bytes(">")).build();
        assertEquals(0, errors());
        builder().setHead(bytes("<")).build();
        assertEquals(1, errors());
    }

    private int errors() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SocketClient")) {
            if (item.type == Log.ERROR) count++;
        }
        return count;
    }
}
