/*
 * Splits a byte stream into frames marked by a head and a tail sequence: each adjust finds the
 * first head and first tail in the buffered bytes, drops bytes that cannot start a frame, cuts out
 * one frame with both markers included, passes it to the CallBack, and recurses until no complete
 * frame remains.
 */
package top.pelvitix.simple_tcp;

public class NormalTcpBufferList extends BufferWorker {
    private byte[] head;
    private byte[] tail;

    public NormalTcpBufferList(byte[] head, byte[] tail, CallBack callBack) {
        this.head = head;
        this.tail = tail;
        this.callBack = callBack;
    }

    protected void adjust() {
        //first search head  index
        int headIndex = search4FirstHead();
        //second search tail index
        int tailIndex = search4FirstTail();


        // A tail with no head before it cannot close a frame, so bytes up to and including that
        // tail are dropped; with neither marker, everything is kept for later reads.
        if(headIndex < 0){
            if(tailIndex >= 0){
                //delete data
                int targetIndex = tailIndex + tail.length;
                for (int i = 0; i < targetIndex; i++) {
                    data.remove(0);
                }
            }
        }else{
            // A head with no tail yet leaves the buffer untouched until more bytes arrive.
            if(tailIndex >= 0){
                // A tail found before the head belongs to a broken frame, so bytes before the head
                // are dropped and the search restarts.
                if(tailIndex < headIndex){
                    //delete data
                    for (int i = 0; i < headIndex; i++) {
                        data.remove(0);
                    }
                    adjust();
                }else{
                    // Example: head {AA}, tail {55}, data [1,AA,7,55,2] gives headIndex 1 and
                    // tailIndex 3; one byte is dropped, count becomes 3, body is [AA,7,55], and
                    // [2] stays.
                    int count = headIndex;
                    for (int i = 0; i < count; i++) {
                        data.remove(0);
                        headIndex--;
                        tailIndex--;
                    }
                    count = tailIndex + tail.length;
                    byte[] body = new byte[count];
                    for (int i = 0; i < count; i++) {
                        body[i] = data.remove(0);
                    }
                    if(null != callBack) {
                        callBack.data = body;
                        callBack.run();
                    }
                    adjust();
                }
            }
        }

    }

    private int search4FirstTail(){
        return CoreLibUtil.indexOf(CoreLibUtil.toBytes(data),tail);
    }

    private int search4FirstHead(){
        return CoreLibUtil.indexOf(CoreLibUtil.toBytes(data),head);
    }
}
