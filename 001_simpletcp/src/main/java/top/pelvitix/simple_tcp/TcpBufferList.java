/*
 * Accumulates received TCP bytes in one fixed-size array and cuts complete messages out of it. A
 * message is framed by an optional head byte pattern, an optional 4-byte length field right after
 * the head, and an optional tail pattern. insertOriginData appends bytes and, unless a message is
 * already located, calls arrangeBuffer to find where the first message ends. checkForData copies
 * that message's payload out, and removeFirst shifts the consumed bytes off the front. dataArrived
 * and availableDataIndex carry the located message between these calls, so a found message blocks
 * rescanning until it is read.
 */
package top.pelvitix.simple_tcp;

/**
 * Tcp客户端缓存器,主要作用是对接收到的数据进行缓存处理
 */
class TcpBufferList {
    /**
     * Holds received bytes from index 0 up to currentLastIndex; bytes are only ever removed from
     * the front, so every scan starts at index 0.
     */
    private byte[] buffer;
    private byte[] head;
    //检测成功后，可用数据的最后一位的下标
    private int availableDataIndex;
    private byte[] tail;
    //用来标记Head标记是否需要额外附带消息内容的长度
    private boolean supportLength;
    //当前buffer最后一个byte数据的下标
    private int currentLastIndex=-1;
    //有数据未读取完毕
    private boolean dataArrived;

    /**
     * 实例化一个TcpBufferList
     */
    TcpBufferList(byte[] head, byte[] tail,boolean supportLength){
        // Fixed capacity that never grows; insertOriginData drops whatever does not fit.
        buffer=new byte[12582912];
        this.head=head;
        this.tail=tail;
        this.supportLength=supportLength;
    }

    /**
     * 获取原始数据
     */
    void insertOriginData(byte[] data){
        // With currentLastIndex at -1 for an empty buffer, this is the full array length.
        int free=buffer.length-currentLastIndex-1;
        // Discarding happens only when no located message is waiting; otherwise the new data is
        // cut down to the remaining space so the pending message survives.
        if(data.length>free&&!dataArrived){
            //缓存中尚未形成有效消息的数据已无法容纳后续数据,将其丢弃
            removeFirst(currentLastIndex+1);
            free=buffer.length;
        }
        // Bytes beyond free are silently lost.
        int count=Math.min(data.length,free);
        for (int i = 0; i < count; i++) {
            buffer[++currentLastIndex]=data[i];
        }
        // While a message is pending the scan is skipped; checkForData rescans after taking it
        // out.
        if(!dataArrived) arrangeBuffer(0);
    }

    /**
     *检测当前是否有可读取的数据,注意：有Body没Head,是读取不到有效数据的
     */
    byte[] checkForData(){
        byte[] result;
        //上一条消息取出后,缓存中可能还有完整的消息,重新检索
        if(!dataArrived&&currentLastIndex>=0) arrangeBuffer(0);

        if(dataArrived){
            int headLength=head==null?0:head.length;
            int tailLength=tail==null?0:tail.length;

            //如果没有Head
            if(headLength==0){
                //如果没有Tail
                if(tailLength==0){
                    result=CoreLibUtil.subBytes(buffer,0,availableDataIndex+1);
                    removeFirst(availableDataIndex+1);
                    dataArrived=false;
                    availableDataIndex=0;
                    return result;
                }else{
                    // Drops the tail bytes from the payload: a 2-byte tail ending at index 6 gives
                    // indices 0..4, length 6-2+1=5.
                    result=CoreLibUtil.subBytes(buffer,0,availableDataIndex-tailLength+1);
                    removeFirst(availableDataIndex+1);
                    dataArrived=false;
                    availableDataIndex=0;
                    return result;
                }
            }else{
                //有Head
                //且Head后边带有长度信息
                if(supportLength){
                    //Head之后的4个byte中包含的是消息body的长度
                    int contentLength=CoreLibUtil.byteArrayToInt(CoreLibUtil.subBytes(buffer,headLength,4));
                    //长度信息超出缓存中已有的数据,丢弃该消息
                    if(contentLength<0||contentLength>currentLastIndex+1-headLength-4){
                        // Everything through the located end is removed, so these bytes are
                        // consumed even though null is returned.
                        removeFirst(availableDataIndex+1);
                        dataArrived=false;
                        availableDataIndex=0;
                        return null;
                    }
                    //没有Tail
                    if(tailLength==0){
                        // The payload is exactly contentLength bytes after the length field: head
                        // 2 and contentLength 5 give indices 6..10.
                        result=CoreLibUtil.subBytes(buffer,headLength+4,contentLength);
                        removeFirst(availableDataIndex+1);
                        dataArrived=false;
                        availableDataIndex=0;
                        return result;
                    }else{
                        // Any bytes between the payload and the end of the tail are removed
                        // without being returned.
                        result=CoreLibUtil.subBytes(buffer,headLength+4,contentLength);
                        removeFirst(availableDataIndex+1);
                        dataArrived=false;
                        availableDataIndex=0;
                        return result;
                    }
                }else{
                //Head后没有长度信息
                    //如果没有Tail
                    if(tailLength==0){
                        result=CoreLibUtil.subBytes(buffer,headLength,availableDataIndex+1-headLength-tailLength);
                        removeFirst(availableDataIndex+1);
                        dataArrived=false;
                        availableDataIndex=0;
                        return result;
                    }else{
                    //有Tail
                        result=CoreLibUtil.subBytes(buffer,headLength,availableDataIndex+1-headLength-tailLength);
                        removeFirst(availableDataIndex+1);
                        dataArrived=false;
                        availableDataIndex=0;
                        return result;
                    }
                }
            }
        }else{
            // Nothing was located, even after the rescan above.
            return null;
        }
    }

    /**
     * 对Buffer中的消息进行检索
     */
    private void arrangeBuffer(int index){
        // index counts how many leading bytes already matched the head; each call checks one more
        // byte and recurses.
        int headLength=head==null?0:head.length;
        int tailLength=tail==null?0:tail.length;

        //如果没有Head
        if(headLength==0){
            //如果没有Tail,说明整段消息是一个完整的信息
            if(tailLength==0){
                dataArrived=true;
                availableDataIndex=currentLastIndex;
            }else{
                //如果有Tail,则判断是否有Tail消息
                int tailIndex;
                //在全文中检索Tail所在的序列
                if((tailIndex=searchForTail(0))>=0){
                    //说明Tail存在，且为完整Tail,保存这个index,索引此时就是Tail结束的下标
                    dataArrived=true;
                    availableDataIndex=tailIndex;
                }
            }
        }else{
            //先对前一段buffer进行处理,此时还不知道Head长度,就先进行一个对比
            if(index<headLength){
                //Head还未接收完整，等待后续数据
                if(index>currentLastIndex) return;
                //两者若不同，说明是无效的消息,则把这个消息整体往前移一位,从Head第一位重新对比
                if(head[index]!=buffer[index]) {
                    // On a mismatch the buffer slides left by one byte, so leading bytes are
                    // dropped one at a time until the buffer begins with the full head.
                    removeFirst(1);
                    index=0;
                } else {
                    //校验成功，计算消息的有效长度
                    index++;
                }
                //有效的消息一直循环，无效的消息清除一位，再次检查
                arrangeBuffer(index);
            }else{
                //如果后面还有额外长度数据
                if(supportLength){
                    if(tailLength==0){
                        //tailLength==0,index是确定真实的head的长度的
                        int contentLength=CoreLibUtil.byteArrayToInt(CoreLibUtil.subBytes(buffer,headLength,4));
                        // The bound is the total capacity, not the bytes received, so only a
                        // length that could never fit is rejected; a merely incomplete message
                        // waits for more data.
                        if(contentLength<0||contentLength>buffer.length-headLength-4){
                            //长度信息无效,把这个消息整体往前移一位,再次检查
                            removeFirst(1);
                            arrangeBuffer(0);
                            return;
                        }
                        // True once currentLastIndex reaches the message's last index
                        // headLength+3+contentLength: head 2 and contentLength 5 need index 10, so
                        // currentLastIndex must exceed 9.
                        if(currentLastIndex>headLength+contentLength+2){
                            dataArrived=true;
                            availableDataIndex=headLength+3+contentLength;
                        }
                    }else{
                        //tailLength!=0,检测长度信息之后是否有完整的Tail存在
                        int tailIndex;
                        // The search starts after the length field, so head or length bytes cannot
                        // be taken for the tail.
                        if((tailIndex=searchForTail(headLength+4))>=0){
                            //说明Tail存在，且为完整Tail,保存这个index,索引此时就是Tail结束的下标
                            dataArrived=true;
                            availableDataIndex=tailIndex;
                        }
                    }
                }else{
                    //Head不支持后续长度，长度由具体协议确定,要是没有Tail，就只能使用下一个Head的Index了
                    if(tailLength==0){
                        //有下一个Head,代表没有Tail，此时的Tail是下一个Head的前一个,以消息的有效长度是从0开始计算的
                        int nextHeadIndex;
                        if((nextHeadIndex=searchForNextHead())>0){
                            dataArrived=true;
                            availableDataIndex=nextHeadIndex-headLength;
                        }
                    }else{
                        //有完整的Tail
                        int tailIndex;
                        //在全文中检索Tail所在的序列
                        if((tailIndex=searchForTail(0))>=0){
                            //说明Tail存在，且为完整Tail,保存这个index,索引此时就是Tail结束的下标
                            dataArrived=true;
                            availableDataIndex=tailIndex;
                        }
                    }
                }
            }
        }
    }

    /**
     * 在当前的Buffer中索引下一个Head出现的位置下标,尚未实现,始终返回0
     */
    private int searchForNextHead(){
        return 0;
    }

    /**
     * 在当前的Buffer中从from开始索引Tail出现的位置下标,没有则返回-1
     */
    private int searchForTail(int from){
        // Searches only the filled part of the buffer and returns the index of the last tail byte
        // of the first match at or after from.
        byte[] s=CoreLibUtil.subBytes(buffer,0,currentLastIndex+1);
        for (int i = from; i < s.length; i++) {
            int k=i;
            // Stopping at the end of the data means a tail cut off at the end of the buffer does
            // not count as a match.
            for (int j = 0; j < tail.length && k < s.length; j++,k++) {
                if(s[k]!=tail[j]) break;
                // A 2-byte tail at indices 5 and 6 returns 5+1=6.
                if(j==tail.length-1) return i+j;
            }
        }
        return -1;
    }

    /**
     * 把一个有效消息从Buffer中移除
     */
    private void removeFirst(int len){
        // Shifts the remaining bytes left: with currentLastIndex 9 and len 4, bytes 4..9 move to
        // 0..5 and indices 6..9 are zeroed.
        for (int i = 0; i < currentLastIndex-len+1; i++) {
            buffer[i]=buffer[i+len];
        }
        for (int i = currentLastIndex-len+1; i < currentLastIndex+1; i++) {
            buffer[i]=0;
        }
        // Removing currentLastIndex+1 bytes leaves -1, the empty state.
        currentLastIndex=currentLastIndex-len;
    }
}
