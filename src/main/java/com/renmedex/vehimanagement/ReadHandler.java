/*
 * Reassembles one framed reply from an asynchronous socket read loop. The first chunk must be
 * longer than 8 bytes and start with "RET0", followed by a little-endian int giving the frame's
 * total size including those 8 header bytes. Chunks are appended to tmpBuff and the read is
 * re-armed with this same handler until the frame is full. sendResult then parses the bytes after
 * the header as UTF-8 JSON and reports through NetworkTaskClient.sendResult on the given handler
 * and runnable. Each way out closes the channel and then counts down the latch, releasing whoever
 * waits on it.
 */
package com.renmedex.vehimanagement;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

class ReadHandler implements CompletionHandler<Integer, ByteBuffer> {
    private AsynchronousSocketChannel clientChannel;
    private CountDownLatch latch;
    /**
     * Bytes received by the first read; zero marks that the header has not been seen yet.
     */
    private int len = 0;
    private Handler handler = null;
    private NetworkTaskClient.ResultRunnable  runnable = null;

    public ReadHandler(AsynchronousSocketChannel clientChannel, CountDownLatch latch, Handler handler, NetworkTaskClient.ResultRunnable runnable) {
        this.clientChannel = clientChannel;
        this.latch = latch;
        this.handler = handler;
        this.runnable = runnable;
    }

    /**
     * Holds the whole frame, header included, sized from the header's length field.
     */
    ByteBuffer tmpBuff = null;
    private void sendResult(){
        // Sends only when a frame holds more than the header; the payload is every byte from
        // offset 8 to the end of tmpBuff.
        if(tmpBuff != null && (tmpBuff.limit() == tmpBuff.capacity()) && tmpBuff.position() > 8){
            byte[] arry = new byte[tmpBuff.capacity() - 8];
            ((Buffer) tmpBuff).position(8);
            tmpBuff.get(arry,0,arry.length);
            JSONObject obj = null;
            try{
                obj = new JSONObject(new String(arry,"utf-8"));
            } catch (Exception exp) { ; }

            // A payload that is not valid UTF-8 JSON leaves obj null and is reported as a failure.
            if(obj != null){
                NetworkTaskClient.sendResult(true,"数据格式正确",obj,handler,runnable);
            }
            else{
                NetworkTaskClient.sendResult(false,"返回数据格式有误",null,handler,runnable);
            }
        }

        // Runs whether or not a result was sent, ending this exchange.
        try {
            clientChannel.close();
            latch.countDown();
        } catch (IOException e) {

        }
    }

    @Override
    public void completed(Integer result,ByteBuffer buffer) {
        Log.e("test", "" + android.os.Process.myTid());

        // Needed so getInt(4) reads the length field little-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        if(len == 0 && tmpBuff == null)
        {
            len = buffer.position();

            // A short first chunk or a wrong "RET0" tag ends the exchange without calling the
            // result runnable.
            if(len <= 8 || buffer.get(0) != 'R' || buffer.get(1) != 'E'|| buffer.get(2) != 'T' || buffer.get(3) != '0'){
                try {
                    clientChannel.close();
                    latch.countDown();
                } catch (IOException e) {

                }
                return;
            }

            // Absolute read, so buffer's position still equals the bytes received; e.g. header
            // length 100 with 40 bytes read gives len 40, leng 100.
            int leng = buffer.getInt(4);

            // The whole frame arrived in one read; every byte read is copied, even past leng.
            if(len >= leng){
                // 只返回一包数据（报文选择数据的包裹）
                tmpBuff = ByteBuffer.allocate(buffer.position());
                ((Buffer) buffer).flip();
                tmpBuff.put(buffer);

                sendResult();
            }
            else{
                // E.g. leng 100, first read 40: tmpBuff gets capacity 100 and holds 40, so 60 more
                // bytes are awaited.
                tmpBuff = ByteBuffer.allocate(leng);
                tmpBuff.order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) buffer).flip();
                tmpBuff.put(buffer);
                ((Buffer) buffer).flip();
                // The second flip sets the position back to 0, with the limit left at the bytes
                // just copied, so the next read writes from the start of buffer.
                clientChannel.read(buffer, buffer, this);
            }
        }
        else if(tmpBuff != null)
        {
            // A negative count means the peer closed before the frame was complete.
            if(result < 0){    // 包未收完服务器就断开了
                failed(new IOException("连接已断开"), buffer);
                return;
            }
            // Bytes still missing; with 40 of 100 held, nCheck is 60.
            int nCheck = tmpBuff.capacity() - tmpBuff.position();
            // These checks are not chained with else; this branch leaves buffer's position at 0,
            // so the two checks after it fail while nCheck is positive.
            if(nCheck > buffer.position()){
                ((Buffer) buffer).flip();
                tmpBuff.put(buffer);
                ((Buffer) buffer).flip();
                clientChannel.read(buffer, buffer, this);
            }

            if(nCheck == buffer.position()){
                ((Buffer) buffer).flip();
                tmpBuff.put(buffer);

                sendResult();
            }

            // A chunk longer than what is missing contributes only nCheck bytes; the rest is
            // dropped.
            if(nCheck < buffer.position())
            {
                byte[] arry = new byte[nCheck];
                ((Buffer) buffer).flip();
                buffer.get(arry,0,nCheck);
                tmpBuff.put(arry);

                sendResult();
            }
        }
    }

    @Override
    public void failed(Throwable exc, ByteBuffer attachment) {
        // Any read error is reported as a failed result before the channel is closed.
        NetworkTaskClient.sendResult(false,"网络数据接收失败",null,handler,runnable);

        try {
            clientChannel.close();
            latch.countDown();
        } catch (IOException e) {

        }
    }
}
