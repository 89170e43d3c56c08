/*
 * Assembles one framed reply from a Netty channel and hands the decoded JSON to
 * ClientNetty.sendResult, together with the Handler and runnable given at construction. A reply
 * starts with an 8-byte header whose bytes 4 to 7 give the total length in little-endian order.
 * Chunks are copied into tmpBuff until that many bytes have arrived. Each path that ends the read,
 * whether complete, malformed or failing, reports once and closes the channel.
 */
package com.renmedex.vehimanagement;

import android.os.Handler;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONObject;

class ClientHandler extends ChannelInboundHandlerAdapter {
    /**
     * Holds the whole message being assembled. Its position counts the bytes received so far.
     */
    private ByteBuffer tmpBuff = null;
    /**
     * Size of the first chunk. It stays nonzero afterwards, so every later chunk goes to the
     * append branch.
     */
    private int len = 0;
    private Handler mHandler;
    private ClientNetty.ResultRunnable mRunnable;
    public ClientHandler(Handler hd,ClientNetty.ResultRunnable runnable) {
        mHandler  = hd;
        mRunnable = runnable;
    }

    private void sendResult(ChannelHandlerContext ctx){
        try{
            // A complete message leaves position equal to capacity, and the payload is everything
            // after the 8 header bytes. A null buffer means the header did not match and is
            // reported as bad data.
            if(tmpBuff != null && tmpBuff.limit() == tmpBuff.capacity() && tmpBuff.position() > 8) {
                byte[] data = new byte[tmpBuff.capacity() -8];
                tmpBuff.position(8);    //从第8个字节开始读取
                tmpBuff.get(data,0,data.length);
                JSONObject json = null;
                try{
                    json = new JSONObject(new String(data,"utf-8"));
                } catch (Exception e)
                {

                }

                if(json != null) {
                    ClientNetty.sendResult(true,"数据格式正确",json,mHandler,mRunnable);
                } else {
                    ClientNetty.sendResult(false,"返回数据格式有误",null,mHandler,mRunnable);
                }
            }
            else {
                ClientNetty.sendResult(false,"返回数据格式有误",null,mHandler,mRunnable);
            }
        } finally{
            ctx.close();
        }
    }

    /**
     * Reads four bytes at offset as a little-endian int. For example, 0x6C, 0x00, 0x00, 0x00 gives
     * 108, meaning 100 bytes of JSON follow the header.
     */
    public static int byteArrayToInt(byte[] b,int offset) {
        return   b[offset+0] & 0xFF |
                (b[offset+1] & 0xFF) <<8  |
                (b[offset+2] & 0xFF) << 16 |
                (b[offset+3] & 0xFF) << 24;
    }


    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf m = (ByteBuf) msg;   //转换为 ByteBuf
        m.order(ByteOrder.LITTLE_ENDIAN);    //默认 ByteBuf 为 BIG_ENDIAN

        byte[] by = new byte[m.readableBytes()];
        m.readBytes(by);    //读取完后 缓存的msg清空了
        m.release();

        if(len == 0 && tmpBuff == null) {    //第一次接收到数据  处理数据头
            len = by.length;
            if(len  > 8 && by[0] == 0x52 && by[1] == 0x45 && by[2] == 0x54 && by[3] == 0x30 ) {    //"RET0" 表结构数据流
                int reallen = byteArrayToInt(by, 4);
                // In this case the buffer is sized to the chunk itself, so all of its bytes,
                // including any past reallen, become the payload.
                if (len >= reallen) {    //一次接收完所有的数据
                    tmpBuff = ByteBuffer.allocate(by.length);
                    tmpBuff.put(by);
                    sendResult(ctx);
                } else   //未接收完
                {
                    tmpBuff = ByteBuffer.allocate(reallen);
                    tmpBuff.order(ByteOrder.LITTLE_ENDIAN);    //默认 ByteBuffer 为 BIG_ENDIAN
                    tmpBuff.put(by);
                }
            } else {
                //数据头不符，按格式错误返回
                sendResult(ctx);
            }
        } else {
            if (tmpBuff != null) {
                // Compares the remaining room with the chunk. A smaller chunk is stored and more
                // is awaited, an exact fit completes the message, and a larger chunk is cut to
                // fit, with the rest dropped.
                int leftLen = tmpBuff.capacity() - tmpBuff.position();   //剩余空间
                if (leftLen > by.length) {
                    tmpBuff.put(by);
                }
                if (leftLen == by.length) {
                    tmpBuff.put(by);
                    sendResult(ctx);
                }
                if (leftLen < by.length) {    //分包接收
                    tmpBuff.put(by, 0, leftLen);
                    sendResult(ctx);
                }
            }
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        //也许收到数据   但没有组成完整的包时需要处理
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Reports the failure to the waiting caller before closing, so the caller is not left
        // without a result.
        ClientNetty.sendResult(false,"读取数据出现异常",null,mHandler,mRunnable);
        ctx.close();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
    }
}
