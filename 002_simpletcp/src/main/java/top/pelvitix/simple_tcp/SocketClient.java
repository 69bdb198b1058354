/*
 * Keeps one TCP connection to a configured host and port, frames outgoing bytes with an optional
 * head and tail, and passes incoming bytes to a parser that yields whole messages. A Builder holds
 * all settings and creates the client. connect runs the blocking connect on a pool thread and, on
 * success, starts a ReadThread that reads until the stream ends, an error occurs or the state
 * leaves connected. The volatile connectState is shared by all threads and gates connect,
 * disconnect, sendData and the heartbeat, while the synchronized methods keep connecting and
 * teardown from overlapping.
 */
package top.pelvitix.simple_tcp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP客户端
 */
public class SocketClient {

    private static final String TAG = SocketClient.class.getSimpleName();

    //tcp 客户端
    private Socket mSocket;
    //该类用于将数据发送到 Socket
    private BufferedOutputStream mOutputStream;
    //此类通过在内部维护一个缓冲区来为另一个输入流添加功能
    private BufferedInputStream mInputStream;
    //客户端配置参数
    private Builder mBuilder;
    //线程池
    private ExecutorService mExecutorService;

    //主线程Handler，用于回调和心跳任务
    private Handler mHandler = new Handler(Looper.getMainLooper());
    //心跳任务
    private Runnable mHeartRunnable = new Runnable() {
        // Each run sends the heartbeat bytes and reschedules itself after heart_space_time
        // milliseconds (3000 by default), so it repeats until removed. Once the state is no longer
        // connected, sendData throws before postDelayed is reached, and the chain stops by itself.
        @Override
        public void run() {
            try {
                sendData(mBuilder.getHeart());
                mHandler.postDelayed(mHeartRunnable, mBuilder.getHeart_space_time());
            } catch (Exception e) {
                Log.i(TAG, "自动心跳任务异常终止：" + e);
            }
        }
    };

    //读线程
    private ReadThread mReadThread;

    /**
     * The state moves to CONNECTING in connect, to CONNECTED in doConnect, and to DISCONNECTING
     * then DISCONNECTED in doDisconnect; connect also accepts DISCONNECTING as a starting state.
     */
    private final int CONNECT_STATE_DISCONNECTED = 0;//未连接状态
    private final int CONNECT_STATE_DISCONNECTING = 1;//断开连接中
    private final int CONNECT_STATE_CONNECTING = 2;//连接中
    private final int CONNECT_STATE_CONNECTED = 3;//已连接
    //连接状态
    private volatile int connectState = CONNECT_STATE_DISCONNECTED;//默认：未连接

    private SocketClient(Builder builder) {
        mBuilder = builder;
    }

    /**
     * 连接服务器
     */
    public synchronized void connect() {
        // Only a client that is neither connecting nor connected may start, so two calls in a row
        // queue one connect task and start one read thread.
        if (connectState == CONNECT_STATE_DISCONNECTED
                || connectState == CONNECT_STATE_DISCONNECTING) {//必须要有状态控制，否则会出现多条read线程
            connectState = CONNECT_STATE_CONNECTING;
        } else {
            Log.i(TAG, "tcp连接正常，无需重复连接");
            return;
        }

        // doDisconnect shuts the pool down and clears the field, so a reconnect after any
        // disconnect builds a fresh pool here.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // Results are posted to the main looper so listeners never run on the pool thread
                // that did the blocking connect.
                if (doConnect()) {//连接成功
                    if (mBuilder.getCallBack() != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBuilder.getCallBack().onConnectSuccess();
                            }
                        });
                    }
                } else {//连接失败
                    if (mBuilder.getCallBack() != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBuilder.getCallBack().onConnectFailed();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 进行连接
     *
     * @return 是否连接成功
     */
    private synchronized boolean doConnect(){
        //任务执行前已断开连接,不再连接
        if (connectState != CONNECT_STATE_CONNECTING) return false;
        // If disconnect ran between connect and this task, the guard above sees a state other than
        // CONNECTING and returns false, so a cancelled connect is reported through
        // onConnectFailed.
        try {
            Log.i(TAG, "开始尝试tcp连接...");
            mSocket = new Socket();
            //连接，超时时间，单位:x毫秒，在这x毫秒内一定要建立成功，否则抛出java.net.SocketTimeoutException: Connect timed out.
            mSocket.connect(new InetSocketAddress(mBuilder.getHost(), mBuilder.getPort()), mBuilder.getConnect_timeout());

            //获得一个Socket的输出输入流，用于向设备服务器传输数据
            mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
            mInputStream = new BufferedInputStream(mSocket.getInputStream());
            Log.i(TAG, "tcp连接成功");
            // The state turns CONNECTED before the read thread starts, because ReadThread's loop
            // exits at once under any other state.
            connectState = CONNECT_STATE_CONNECTED;
            //读线程启动
            mReadThread = new ReadThread();
            mReadThread.start();
            return true;
        } catch (Exception e) {
            Log.i(TAG, "tcp连接失败..." + e.getMessage());
            // On any failure, including a timeout after connect_timeout milliseconds (5000 by
            // default), doDisconnect closes whatever was opened and resets the state to
            // DISCONNECTED, so connect can be called again.
            doDisconnect();
            return false;
        }
    }

    /**
     * 开启自动心跳
     */
    public void startAutoHeart() {
        // Removing first keeps a second call from starting a second heartbeat chain; the first
        // beat is posted at once, and nothing is posted when not connected.
        mHandler.removeCallbacks(mHeartRunnable); //移除心跳唤醒
        if (connectState == CONNECT_STATE_CONNECTED) {
            mHandler.post(mHeartRunnable);//立即执行一次心跳
        }
    }

    /**
     * 手动断开连接
     */
    public synchronized void disconnect() {
        // Only connected or connecting clients are torn down and reported, so a second call, or a
        // call from the send or read path after a manual disconnect, does nothing and
        // onDisConnected fires once per connection.
        if (connectState == CONNECT_STATE_CONNECTED
                || connectState == CONNECT_STATE_CONNECTING) {
            doDisconnect();
            if (mBuilder.getCallBack() != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBuilder.getCallBack().onDisConnected();
                    }
                });
            }
        }
    }

    /**
     * 进行断开连接：关闭socket 和输入输出流，关闭所有线程
     */
    private synchronized void doDisconnect() {
        try {
            // Setting DISCONNECTING first makes the read loop's state check fail and makes
            // sendData reject new data while the streams are being closed.
            connectState = CONNECT_STATE_DISCONNECTING;

            mHandler.removeCallbacks(mHeartRunnable); //移除心跳唤醒
            if (mReadThread != null) {
                //中断一个线程
                mReadThread.interrupt();
            }
            // shutdown lets send tasks already queued run but refuses new ones.
            if (mExecutorService != null) {
                //关闭线程池，并回收资源
                mExecutorService.shutdown();
                mExecutorService = null;
            }
            if (mOutputStream != null) {
                //关闭此输出流后，不会再使用
                mOutputStream.close();
            }
            if (mInputStream != null) {
                //关闭此输入流，不再使用它，并释放与流关联的任何系统资源
                mInputStream.close();
            }
            if (mSocket != null) {
                //关闭此输入流。如果在调用此方法之后从套接字读取任何数据，将返回文件的结尾
                mSocket.shutdownInput();
                //禁用此套接字的输出流
                mSocket.shutdownOutput();
                mSocket.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.i(TAG, "断连tcp完成");
            // The state ends DISCONNECTED even when a close threw, which is what lets connect
            // start again.
            connectState = CONNECT_STATE_DISCONNECTED;
        }
    }

    /**
     * 发送数据到服务器
     *
     * @param data 要发送的数据
     */
    public void sendData(final byte[] data) throws RuntimeException{
        // Sends are accepted only while CONNECTED; the heartbeat relies on this exception to stop
        // its chain.
        if(connectState != CONNECT_STATE_CONNECTED){
            throw new RuntimeException("tcp连接断开，发送失败。");
        }

        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //======包头  正文  包尾=======
                    int count = data.length;
                    // The frame is head, then data, then tail, with head and tail optional; for a
                    // 2-byte head, 5-byte body and 1-byte tail, count is 8 and the bytes land at
                    // indexes 0-1, 2-6 and 7.
                    if (null != mBuilder.getHead()) {
                        count += mBuilder.getHead().length;
                    }
                    if (null != mBuilder.getTail()) {
                        count += mBuilder.getTail().length;
                    }

                    byte[] s = new byte[count];
                    int index = 0;
                    if (null != mBuilder.getHead()) {
                        //添加包头
                        for (byte b : mBuilder.getHead()) {
                            s[index] = b;
                            index++;
                        }
                    }
                    //添加正文
                    for (byte b : data) {
                        s[index] = b;
                        index++;
                    }

                    if (null != mBuilder.getTail()) {
                        //添加包尾
                        for (byte b : mBuilder.getTail()) {
                            s[index] = b;
                            index++;
                        }
                    }

                    //执行发送
                    if (mBuilder.getPackageSpaceSize() <= 0) {
                        // With packageSpaceSize zero or less, the default, the whole frame goes
                        // out in one write.
                        mOutputStream.write(s);
                    } else {
                        //需要拆包
                        List<byte[]> bytes = CoreLibUtil.getListByteArray(s, mBuilder.getPackageSpaceSize());
                        //整条消息的各包连续写出,不与其它发送交错
                        synchronized (mOutputStream) {
                            for (byte[] c_data : bytes) {
                                mOutputStream.write(c_data);
                            }
                        }
                    }

                    // flush pushes the buffered bytes to the socket; without it a small frame
                    // could stay in the BufferedOutputStream.
                    mOutputStream.flush();

                    // new String(s) decodes with the platform default charset and is used only for
                    // the log line.
                    Log.i(TAG, "消息发送成功;" + new String(s));
                    if (mBuilder.getCallBack() != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mBuilder.getCallBack().onMessageSent(s);
                            }
                        });
                    }
                } catch (Exception e) {
                    // A failed write tears down the whole connection through disconnect, which
                    // reports onDisConnected only if the client was still connected or connecting.
                    Log.i(TAG, "消息发送失败：" + e);
                    disconnect(); //断开服务器连接
                }
            }
        });
    }

    /**
     * 负责处理server返回的数据
     */
    private class ReadThread extends Thread {
        //按接收顺序逐条回调onDataReceived
        ExecutorService mReceiveService = Executors.newSingleThreadExecutor();

        /**
         * Frames from NormalTcpBufferList and messages from TcpBufferList arrive here.
         * onDataReceived runs on a pool thread, one frame after another, unlike the other
         * callbacks, which run on the main thread.
         */
        BufferWorker.CallBack callBack =  new BufferWorker.CallBack() {
            // The data field is copied into s before queueing, so a later assignment to data
            // cannot change a frame still waiting in mReceiveService.
            @Override
            public synchronized void run() {
                final byte[] s = data;
                mReceiveService.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mBuilder.getCallBack() != null) {
                            mBuilder.getCallBack().onDataReceived(s);
                        }
                    }
                });
            }
        };

        @Override
        public void run() {
            // Both parsers take the Builder's head and tail; NormalTcpBufferList reports frames
            // through callBack itself, while TcpBufferList is polled below with checkForData.
            NormalTcpBufferList mByteList = new NormalTcpBufferList(mBuilder.getHead(), mBuilder.getTail(), callBack);
            //带长度或无包尾的格式由TcpBufferList解析
            TcpBufferList mTcpList = mBuilder.isSupportLength() || null == mBuilder.getTail()
                    ? new TcpBufferList(mBuilder.getHead(), mBuilder.getTail(), mBuilder.isSupportLength()) : null;
            // Each read copies at most 1024 bytes into a new array, so one message may reach the
            // parser over several reads.
            byte[] buffer = new byte[1024]; //缓冲区的大小
            int size;
            try {
                // interrupted is captured before the other checks, so after the loop it tells
                // whether the exit came from an interrupt rather than from a state change or the
                // end of the stream.
                boolean interrupted;
                //判断是否中断，判断socket的连接状态
                while (!(interrupted = isInterrupted()) && connectState == CONNECT_STATE_CONNECTED //连接状态
                        && (size = mInputStream.read(buffer)) != -1) {
                    final byte[] origin_data = CoreLibUtil.subBytes(buffer, 0, size); //返回的字节

                    Log.i(TAG, "接收到了原始数据: " + CoreLibUtil.toString(origin_data));
                    if (null == mTcpList) {
                        mByteList.insertOriginData(origin_data);
                    } else {
                        mTcpList.insertOriginData(origin_data);
                        //一次读取中可能有多条消息,逐条取出
                        byte[] message;
                        while (null != (message = mTcpList.checkForData())) {
                            callBack.data = message;
                            callBack.run();
                        }
                    }
                }

                //非中断导致的退出视为异常，触发断开
                if (!interrupted){
                    // A read returning -1 when the server closes, or a state other than CONNECTED,
                    // ends up here and goes through the catch below to disconnect.
                    throw new RuntimeException();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "socket读线程异常终止：" + e);
                // After a manual disconnect the state is already DISCONNECTING or DISCONNECTED, so
                // this call does nothing; otherwise it tears the connection down and reports
                // onDisConnected.
                disconnect(); //断开服务器连接
            }
            // shutdown still delivers frames already queued for onDataReceived, then lets the
            // executor's thread end.
            mReceiveService.shutdown();
        }
    }

    /**
     * The client keeps this Builder and reads its getters at the moment of use, so changing a
     * setting after build affects later connects, sends and reads.
     */
    public static class Builder {
        private String host;
        private int port;
        private byte[] head, tail, heart;
        private boolean supportLength;
        /**
         * packageSpaceSize 0 means frames are never split; connect_timeout and heart_space_time
         * are in milliseconds.
         */
        private int packageSpaceSize = 0;

        // * 5秒 还没？连上，即为连接失败
        private int connect_timeout = 5 * 1000;

        // * 心跳间隔时间
        private int heart_space_time = 3 * 1000;

        private CallBack mCallBack;

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public byte[] getHead() {
            return head;
        }

        public byte[] getTail() {
            return tail;
        }

        public byte[] getHeart() {
            return heart;
        }

        public int getPackageSpaceSize() {
            return packageSpaceSize;
        }

        public int getConnect_timeout() {
            return connect_timeout;
        }

        public int getHeart_space_time() {
            return heart_space_time;
        }

        public CallBack getCallBack() {
            return mCallBack;
        }

        public Builder setConnect_timeout(int connect_timeout) {
            this.connect_timeout = connect_timeout;
            return this;
        }

        public Builder setHeart_space_time(int heart_space_time) {
            this.heart_space_time = heart_space_time;
            return this;
        }

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setHead(byte[] head) {
            this.head = head;
            return this;
        }

        public Builder setTail(byte[] tail) {
            this.tail = tail;
            return this;
        }

        public Builder setHeart(byte[] heart) {
            this.heart = heart;
            return this;
        }

        public Builder setPackageSpaceSize(int packageSpaceSize) {
            this.packageSpaceSize = packageSpaceSize;
            return this;
        }

        public boolean isSupportLength() {
            return supportLength;
        }

        /**
         * 是否支持包长度标记
         *
         * @desc 是否采用“格式”：[包头]--[包长度]--[正文]
         */
        public Builder setSupportLength(boolean supportLength) {
            this.supportLength = supportLength;
            return this;
        }

        public Builder registerCallBack(CallBack callBack) {
            this.mCallBack = callBack;
            return this;
        }

        public Builder(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public SocketClient build() {
            // A head with neither a tail nor a length field is only warned about; the client is
            // still built.
            if (head != null && !supportLength && tail == null) {
                Log.e(TAG, "build: 不支持的格式[包头][正文]，请确认");
            }
            return new SocketClient(this);
        }
    }

    /**
     * onConnectFailed also fires when disconnect cancels a pending connect, and onMessageSent
     * receives the framed bytes with head and tail, not the raw array passed to sendData.
     */
    public interface CallBack {

        void onConnectSuccess();

        void onConnectFailed();

        void onDisConnected();

        void onDataReceived(byte[] data);

        void onMessageSent(byte[] data);
    }

}
