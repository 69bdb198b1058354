/*
 * Runs a TCP client whose connect and disconnect tasks run on a cached thread pool and lock on the
 * instance, while the volatile connectState tracks the lifecycle for code outside that lock. A
 * successful connect starts ReadThread, which frames incoming bytes with NormalTcpBufferList or
 * TcpBufferList and delivers messages in arrival order on its own single-thread executor. sendData
 * wraps a payload in the configured send head and tail and may write it in pieces. Connection
 * results, sent messages and the heartbeat loop run on the main thread through mHandler. connect
 * must succeed before sendData or startAutoHeart do anything.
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

public class SocketClient {

    private static final String TAG = SocketClient.class.getSimpleName();

    private Builder mBuilder;
    private Socket mSocket;
    private BufferedOutputStream mOutputStream;
    private BufferedInputStream mInputStream;
    private ReadThread mReadThread;
    private ExecutorService mExecutorService;
    /**
     * Bound to the main looper, so connection callbacks, onMessageSent and the heartbeat loop all
     * run on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private SocketClient(Builder builder) {
        mBuilder = builder;
    }

    /**
     * 连接
     */
    public void connect() {
        // Created lazily; doDisconnect shuts the pool down and nulls it, so a later connect builds
        // a fresh one.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // Holding the instance lock makes a connect task and a disconnect task run one
                // after the other, and the state is checked inside the lock.
                synchronized (SocketClient.this) {
                    // DISCONNECTING is accepted too, because doDisconnect always ends in
                    // DISCONNECTED but another thread may read the state in between.
                    if (connectState == CONNECT_STATE_DISCONNECTED
                            || connectState == CONNECT_STATE_DISCONNECTING) {
                        final boolean result = doConnect();
                        if (mBuilder.getCallBack() != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (result) {
                                        mBuilder.getCallBack().onConnectSuccess();
                                    } else {
                                        mBuilder.getCallBack().onConnectFailed();
                                    }
                                }
                            });
                        }
                    } else {
                        Log.i(TAG, "tcp连接正常，无需重复连接");
                    }
                }
            }
        });
    }

    private boolean doConnect() {
        try {
            Log.i(TAG, "开始尝试tcp连接...");
            // Set before the blocking connect, so sendData and startAutoHeart, which read the
            // state without the lock, refuse to act until the socket is up.
            connectState = CONNECT_STATE_CONNECTING;
            mSocket = new Socket();
            // Blocks for at most getConnect_timeout milliseconds, 5000 by default.
            mSocket.connect(new InetSocketAddress(mBuilder.getHost(), mBuilder
                    .getPort()), mBuilder.getConnect_timeout());
            mOutputStream = new BufferedOutputStream(mSocket.getOutputStream());
            mInputStream = new BufferedInputStream(mSocket.getInputStream());
            Log.i(TAG, "tcp连接成功");
            // Must be set before the reader starts, because ReadThread's loop exits at once unless
            // the state is CONNECTED.
            connectState = CONNECT_STATE_CONNECTED;
            mReadThread = new ReadThread();
            mReadThread.start();
            return true;
        } catch (Exception e) {
            Log.i(TAG, "tcp连接失败..." + e.getMessage());
            // Closes whatever was opened before the failure and returns the state to DISCONNECTED,
            // so a later connect passes the state check.
            doDisconnect();
            return false;
        }
    }

    /**
     * 断连
     */
    public void disconnect() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (SocketClient.this) {
                    // onDisConnected fires only when there was a connection or attempt to tear
                    // down; otherwise the call only logs.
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
                    } else {
                        Log.i(TAG, "tcp当前断连，无需重复操作");
                    }
                }
            }
        });
    }

    /**
     * Order matters: the heartbeat is stopped and the reader interrupted before the streams and
     * socket close. An exception skips the remaining closes, but finally still marks the client
     * DISCONNECTED.
     */
    private void doDisconnect() {
        try {
            connectState = CONNECT_STATE_DISCONNECTING;
            mHandler.removeCallbacks(mHeartRunnable);
            if (mReadThread != null) {
                // Interrupting does not wake a blocked socket read; closing the socket below makes
                // that read throw, and the reader's catch then calls disconnect, which only logs
                // because the state is DISCONNECTED by then.
                mReadThread.interrupt();
            }
            if (mExecutorService != null) {
                // shutdown lets tasks already queued finish, including the one running this
                // method, but rejects new ones.
                mExecutorService.shutdown();
                mExecutorService = null;
            }
            if (mOutputStream != null) {
                mOutputStream.close();
            }
            if (mInputStream != null) {
                mInputStream.close();
            }
            if (mSocket != null) {
                mSocket.shutdownInput();
                mSocket.shutdownOutput();
                mSocket.close();
            }
        } catch (Exception e) {
            Log.i(TAG, "doDisconnect: ",e);
        }finally {
            Log.i(TAG, "断连tcp完成");
            // In finally so the state is reset even when closing throws.
            connectState = CONNECT_STATE_DISCONNECTED;
        }
    }

    /**
     * Sends the heartbeat and reposts itself every getHeart_space_time milliseconds, 3000 by
     * default; when sendData throws because the client is not connected, no repost happens and the
     * loop ends.
     */
    private Runnable mHeartRunnable = new Runnable() {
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

    /**
     * 开启自动心跳
     */
    public void startAutoHeart() {
        // Removing first keeps repeated calls from running two heartbeat loops.
        mHandler.removeCallbacks(mHeartRunnable);
        if(connectState == CONNECT_STATE_CONNECTED) {
            mHandler.post(mHeartRunnable);
        }
    }

    private final int CONNECT_STATE_DISCONNECTED = 0;//连接已断开
    private final int CONNECT_STATE_DISCONNECTING = 1;//正在断开...
    private final int CONNECT_STATE_CONNECTING = 2;//正在连接
    private final int CONNECT_STATE_CONNECTED = 3;//连接状态正常
    /**
     * Volatile because sendData, the heartbeat and ReadThread read it without holding the instance
     * lock.
     */
    private volatile int connectState = CONNECT_STATE_DISCONNECTED;

    /**
     * 发送数据
     */
    public void sendData(final byte[] data) throws RuntimeException {
        // Throws right away when not connected; the heartbeat loop relies on this to stop.
        if (connectState != CONNECT_STATE_CONNECTED) throw new RuntimeException("tcp连接断开，发送失败。");
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Frame layout is [sendHead][data][sendTail]; for example a 2-byte head,
                    // 5-byte data and 1-byte tail give count 8, with data at offsets 2 to 6.
                    int count = data.length;
                    if(null != mBuilder.getSendHead()){
                        count += mBuilder.getSendHead().length;
                    }
                    if(null != mBuilder.getSendTail()){
                        count += mBuilder.getSendTail().length;
                    }
                    byte[] s = new byte[count];
                    int index = 0;
                    if(null != mBuilder.getSendHead()){
                        for (byte b : mBuilder.getSendHead()) {
                            s[index] = b;
                            index++;
                        }
                    }
                    for (byte b : data) {
                        s[index] = b;
                        index++;
                    }
                    if(null != mBuilder.getSendTail()){
                        for (byte b : mBuilder.getSendTail()) {
                            s[index] = b;
                            index++;
                        }
                    }
                    // With packageSpaceSize 0 or less the frame goes out in one write; otherwise
                    // the pieces returned by CoreLibUtil.getListByteArray are written in order.
                    if(mBuilder.getPackageSpaceSize() <= 0) {
                        mOutputStream.write(s);
                    } else {
                        List<byte[]> bytes = CoreLibUtil.getListByteArray(s,mBuilder.getPackageSpaceSize());
                        //整条消息的各包连续写出,不与其它发送交错
                        synchronized (mOutputStream) {
                            for (byte[] c_data : bytes) {
                                mOutputStream.write(c_data);
                            }
                        }
                    }
                    // The buffered stream holds bytes until flushed, so without this a short frame
                    // may never reach the socket.
                    mOutputStream.flush();
                    Log.i(TAG, "消息发送成功;" + new String(s));
                    if (mBuilder.getCallBack() != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Receives the full framed array, head and tail included, not just
                                // the caller's payload.
                                mBuilder.getCallBack().onMessageSent(s);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.i(TAG, "消息发送失败：" + e);
                    // Any write failure tears the whole connection down.
                    disconnect();
                }
            }
        });
    }

    /**
     * All methods except onDataReceived are posted to the main thread; onDataReceived runs on
     * ReadThread's single-thread executor.
     */
    public interface CallBack {
        void onConnectSuccess();
        void onConnectFailed();
        void onDisConnected();
        void onMessageSent(byte[] data);
        void onDataReceived(byte[] data);
    }

    private class ReadThread extends Thread {
        //按接收顺序逐条回调onDataReceived
        ExecutorService mReceiveService = Executors.newSingleThreadExecutor();
        /**
         * Gets frames from NormalTcpBufferList, which still contain the receive head and tail, and
         * strips them before delivery.
         */
        BufferWorker.CallBack callBack = new BufferWorker.CallBack() {
            @Override
            public synchronized void run() {
                //先复制当前帧,避免被同一次读取中的下一帧覆盖
                final byte[] frame = data;
                // Queued on the single-thread executor so delivery keeps arrival order and never
                // blocks the read loop.
                mReceiveService.execute(new Runnable() {
                    @Override
                    public void run() {
                        byte[] data = frame;
                        if (mBuilder.getCallBack() != null) {
                            if(null != mBuilder.getReceiveHead()){
                                // Example: with a 2-byte head and 1-byte tail, a 6-byte frame
                                // keeps 4 bytes from offset 2, then the first 3 of those, leaving
                                // a 3-byte payload.
                                data = CoreLibUtil.subBytes(data,mBuilder.getReceiveHead().length,
                                        data.length - mBuilder.getReceiveHead().length);
                            }
                            if(null != mBuilder.getReceiveTail()){
                                data = CoreLibUtil.subBytes(data,0,
                                        data.length - mBuilder.getReceiveTail().length);
                            }
                            mBuilder.getCallBack().onDataReceived(data);
                        }
                    }
                });
            }
        };


        @Override
        public void run() {

            // Always created, but fed only when mTcpList is null, that is when length support is
            // off and a receive tail is set.
            NormalTcpBufferList mByteList = new NormalTcpBufferList(mBuilder.getReceiveHead(),mBuilder.getReceiveTail(),callBack);
            //带长度或无包尾的格式由TcpBufferList解析
            TcpBufferList mTcpList = mBuilder.isSupportLength() || null == mBuilder.getReceiveTail()
                    ? new TcpBufferList(mBuilder.getReceiveHead(), mBuilder.getReceiveTail(), mBuilder.isSupportLength()) : null;

            // One read may hold part of a frame or several frames; the framers keep leftover bytes
            // between reads.
            byte[] buffer = new byte[1024];
            int size;
            try {
                boolean interrupted;
                // Interruption is recorded before the other checks, and the blocking read is
                // attempted only while the thread is not interrupted and the state is still
                // CONNECTED.
                while (!(interrupted = isInterrupted()) && connectState == CONNECT_STATE_CONNECTED && (size = mInputStream.read(buffer)) != -1) {
                    // The buffer is reused by every read, so only the first size bytes are copied
                    // out.
                    byte[] origin_data = CoreLibUtil.subBytes(buffer,0,size);
                    Log.i(TAG, "接收到了原始数据: " + CoreLibUtil.toString(origin_data));
                    if (null == mTcpList) {
                        mByteList.insertOriginData(origin_data);
                    } else {
                        mTcpList.insertOriginData(origin_data);
                        //一次读取中可能有多条消息,逐条取出
                        byte[] message;
                        // Drains every message checkForData yields until it returns null.
                        while (null != (message = mTcpList.checkForData())) {
                            final byte[] m = message;
                            mReceiveService.execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (mBuilder.getCallBack() != null) {
                                        mBuilder.getCallBack().onDataReceived(m);
                                    }
                                }
                            });
                        }
                    }
                }

                // When the loop ends without an interrupt, the peer closed the stream or the state
                // left CONNECTED; throwing sends control to the catch so disconnect runs. An
                // interrupt means doDisconnect is already tearing down.
                if (!interrupted) {
                    throw new RuntimeException();
                }
            } catch (Exception e) {
                Log.i(TAG, "socket读线程异常终止：" + e);
                disconnect();
            }
            // Lets deliveries already queued finish before the executor stops.
            mReceiveService.shutdown();
        }
    }


    public static class Builder {

        private String host;
        private int port;
        private byte[] receiveHead;
        private byte[] receiveTail;
        private byte[] sendHead;
        private byte[] sendTail;
        /**
         * 0 or less sends each frame in a single write.
         */
        private int packageSpaceSize = 0;
        private byte[] heart;
        private int connect_timeout = 5000;
        private int heart_space_time = 3000;

        /**
         * When true, or when no receive tail is set, ReadThread parses input with TcpBufferList
         * instead of NormalTcpBufferList.
         */
        private boolean supportLength;

        private CallBack mCallBack;

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public byte[] getReceiveHead() {
            return receiveHead;
        }

        public byte[] getReceiveTail() {
            return receiveTail;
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

        public Builder setReceiveHead(byte[] receiveHead) {
            this.receiveHead = receiveHead;
            return this;
        }

        public Builder setReceiveTail(byte[] receiveTail) {
            this.receiveTail = receiveTail;
            return this;
        }

        public Builder setHeart(byte[] heart) {
            this.heart = heart;
            return this;
        }

        public byte[] getSendHead() {
            return sendHead;
        }

        public Builder setSendHead(byte[] sendHead) {
            this.sendHead = sendHead;
            return this;
        }

        public byte[] getSendTail() {
            return sendTail;
        }

        public Builder setSendTail(byte[] sendTail) {
            this.sendTail = sendTail;
            return this;
        }

        public Builder setPackageSpaceSize(int packageSpaceSize) {
            this.packageSpaceSize = packageSpaceSize;
            return this;
        }

        public boolean isSupportLength() {
            return supportLength;
        }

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
            // This combination only logs; the client is still built, and since the tail is null
            // the reader parses it with TcpBufferList.
            if (receiveHead != null && !supportLength && receiveTail == null) {
                Log.e(TAG, "build: 不支持的格式[包头][正文]，请确认");
            }
            return new SocketClient(this);
        }
    }

}
