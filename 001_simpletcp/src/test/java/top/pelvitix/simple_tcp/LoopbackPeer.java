/*
 * Loopback server for client tests that also records the client's callbacks. The constructor binds
 * a free local port, and accept must run before write or read, since both use socket. Callbacks
 * append names to events, which await consumes while it runs the main Looper. They also queue
 * payloads in received, which take drains in arrival order.
 */
package top.pelvitix.simple_tcp;

import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * 测试用:127.0.0.1上的服务端,并记录客户端回调(两个模块的测试共用)
 */
public class LoopbackPeer {
    public final ServerSocket server;
    public Socket socket;
    /**
     * Callbacks add to this list and await removes from it, so it is wrapped as synchronized.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public LoopbackPeer() throws IOException {
        // Port 0 lets the system pick a free port, and the backlog is 50. Tests read the chosen
        // port from getLocalPort.
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // With the 5000 ms timeout, accept throws SocketTimeoutException if the client never
        // connects, instead of blocking the test forever.
        server.setSoTimeout(5000);
    }

    public static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String text(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    public void accept() throws IOException {
        socket = server.accept();
        socket.setSoTimeout(5000);
    }

    public void write(String s) throws IOException {
        socket.getOutputStream().write(bytes(s));
        socket.getOutputStream().flush();
    }

    public String read(int count) throws IOException {
        byte[] b = new byte[count];
        // readFully blocks until exactly count bytes arrive, even across several TCP segments. The
        // socket timeout bounds the wait.
        new DataInputStream(socket.getInputStream()).readFully(b);
        return text(b);
    }

    /**
     * 回调通过主线程Handler投递,这里驱动主线程Looper直到事件到达
     */
    public void await(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // remove consumes only one occurrence. A second await for the same name therefore needs a
        // second callback.
        while (!events.remove(event)) {
            assertTrue("没有等到 " + event + ", 已有 " + events, System.currentTimeMillis() < end);
            // Runs the messages queued on the main Looper, so callbacks posted there get
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * 按回调顺序取n条onDataReceived的数据
     */
    public List<String> take(int count) throws InterruptedException {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // poll returns null after 5 seconds, and the assertion then reports which item is
            // missing.
            String s = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("没有收到第" + (i + 1) + "条数据", s);
            result.add(s);
        }
        return result;
    }

    public void close() throws IOException {
        // socket is null if accept never ran.
        if (socket != null) socket.close();
        server.close();
    }
}
