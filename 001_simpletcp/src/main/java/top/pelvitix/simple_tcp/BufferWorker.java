/*
 * Base for byte-stream framers: insertOriginData appends each incoming byte to the shared data
 * list, then calls the subclass's adjust, which cuts out frames and hands each to the CallBack.
 */
package top.pelvitix.simple_tcp;

import java.util.ArrayList;

public abstract class BufferWorker {
    protected String TAG = this.getClass().getSimpleName();

    protected ArrayList<Byte> data = new ArrayList<>();
    protected CallBack callBack;

    public void insertOriginData(byte[] data) {
        for (byte datum : data) {
            this.data.add(datum);
        }
        adjust();
    }

    protected abstract void adjust();

    public static abstract class CallBack implements Runnable{
        byte[] data;

        @Override
        public synchronized void run() {}
    }
}
