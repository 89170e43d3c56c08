/*
 * Sends one JSON request per instance to the vehicle server over a new TCP connection and posts
 * the outcome to an Android Handler. VehicleCommonQuery builds the body and runs an instance on
 * its own thread. run connects on the shared event loop, writes the frame, then blocks until the
 * server closes the channel. ClientHandler sits in the pipeline with the same ResultRunnable, and
 * sendResult fills that runnable and posts it, so the callback runs on the handler's thread.
 * PageQueryManager only builds paged SELECT strings for such queries.
 */
package com.renmedex.vehimanagement;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the vehicle server: "REQ0" + int32 LE total length (header included) + int32 LE role + UTF-8 JSON.
 * The reply frame is read by ClientHandler. The server is the setting vehi.server.host / vehi.server.port.
 */
public class ClientNetty implements Runnable {
    private static EventLoopGroup group;

    private JSONObject mBody;
    private int mRole;
    private Handler mHandler;
    private ResultRunnable mRunnable;

    public ClientNetty(JSONObject body, int role, Handler handler, ResultRunnable r) {
        mBody = body;
        mRole = role;
        mHandler = handler;
        mRunnable = r;
    }

    /**
     * Synchronized so that two requests starting together cannot each create a group. The group is
     * never shut down here, and its one daemon thread serves every connection without keeping the
     * process alive.
     */
    private static synchronized EventLoopGroup group() {
        if (group == null) {
            group = new NioEventLoopGroup(1, new DefaultThreadFactory("ClientNetty", true));
        }
        return group;
    }

    /**
     * The length counts the 12 header bytes plus the UTF-8 JSON. For example, a body of
     * {"statement":"x"} is 17 bytes, so the field is 29, written as 1D 00 00 00.
     */
    private byte[] frame() throws Exception {
        byte[] json = mBody.toString().getBytes("utf-8");
        ByteBuffer buf = ByteBuffer.allocate(12 + json.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.put(new byte[]{0x52, 0x45, 0x51, 0x30});    //"REQ0"
        buf.putInt(12 + json.length);
        buf.putInt(mRole);
        buf.put(json);
        return buf.array();
    }

    @Override
    public void run() {
        final ClientHandler clientHandler = new ClientHandler(mHandler, mRunnable);
        Bootstrap b = new Bootstrap();
        b.group(group()).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) {
                ch.pipeline().addLast(clientHandler);
            }
        });
        try {
            Channel ch = b.connect(System.getProperty("vehi.server.host", "localhost"),
                    Integer.getInteger("vehi.server.port", 8899)).sync().channel();
            // The write is awaited before the wait for close, so a failed write lands in the catch
            // instead of being lost.
            ch.writeAndFlush(Unpooled.wrappedBuffer(frame())).sync();
            ch.closeFuture().sync();
            if (mRunnable.strError == null) {    //连接关闭时未收到完整的数据
                sendResult(false, "服务器连接已断开", null, mHandler, mRunnable);
            }
        } catch (Exception e) {
            sendResult(false, "无法连接服务器", null, mHandler, mRunnable);
        }
    }

    /**
     * The fields are set before post, so the runnable sees them when it runs on the handler's
     * looper thread.
     */
    static void sendResult(boolean isOk, String msg, JSONObject obj, Handler handler, ResultRunnable r) {
        r.isOk = isOk;
        r.strError = msg;
        r.obj = obj;
        handler.post(r);
    }

    public static abstract class ResultRunnable implements Runnable {
        boolean isOk;
        JSONObject obj;
        String strError;
    }

    public interface CommonQueryResult {
        void onResult(boolean ok, JSONObject json);
    }

    /**
     * The callback runs on the main thread. ok is true only when the exchange succeeded and the
     * reply's "result" flag is true; json is null for the connection failures reported in run.
     */
    public static void VehicleCommonQuery(String sql, final CommonQueryResult cb) {
        JSONObject json = new JSONObject();
        try {
            json.put("statement", sql);
        } catch (JSONException e) {
        }
        new Thread(new ClientNetty(json, Common.Role.VehicleCommonQuery.ordinal(), new Handler(Looper.getMainLooper()), new ResultRunnable() {
            @Override
            public void run() {
                cb.onResult(isOk && obj.optBoolean("result"), obj);
            }
        })).start();
    }

    /**
     * Pages through a select: each page adds a row number over orderBy as its first column.
     */
    public static class PageQueryManager implements Parcelable {
        private String mSql;
        private int mPageSize;
        private int mPage;
        private String mOrderBy;

        public PageQueryManager(String sql, int pageSize, int page, String orderBy) {
            mSql = sql;
            mPageSize = pageSize;
            mPage = page;
            mOrderBy = orderBy;
        }

        /**
         * Makes the next getNextPage return the first page.
         */
        public void reset() {
            mPage = 0;
        }

        public void setSQL(String sql) {
            mSql = sql;
        }

        public void setPageSize(int pageSize) {
            mPageSize = pageSize;
        }

        public void setPage(int page) {
            mPage = page;
        }

        /**
         * Returns "" and leaves the page unchanged for a blank statement; otherwise it returns
         * page mPage (counting from 0) and advances. With pageSize 20 and page 2 the range is rows
         * 41 to 60, and an order of "a" turns "select a from t" into "select * from (select
         * ROW_NUMBER() over(order by a) as rn_page, a from t) as T_page where rn_page between 41
         * and 60 order by rn_page".
         */
        public String getNextPage() {
            if (mSql == null || mSql.trim().isEmpty())
                return "";
            // Without an order, numbering runs over a constant, so row order is whatever the
            // database yields.
            String order = mOrderBy == null || mOrderBy.trim().isEmpty() ? "(select 0)" : mOrderBy;
            String inner = mSql.replaceFirst("(?i)^\\s*select\\s", "select ROW_NUMBER() over(order by " + order + ") as rn_page, ");
            String sql = "select * from (" + inner + ") as T_page where rn_page between " + (mPage * mPageSize + 1)
                    + " and " + ((mPage + 1) * mPageSize) + " order by rn_page";
            mPage++;
            return sql;
        }

        /**
         * Reads fields in the same order that writeToParcel writes them; the two must change
         * together.
         */
        protected PageQueryManager(Parcel in) {
            mSql = in.readString();
            mPageSize = in.readInt();
            mPage = in.readInt();
            mOrderBy = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mSql);
            dest.writeInt(mPageSize);
            dest.writeInt(mPage);
            dest.writeString(mOrderBy);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PageQueryManager> CREATOR = new Creator<PageQueryManager>() {
            @Override
            public PageQueryManager createFromParcel(Parcel in) {
                return new PageQueryManager(in);
            }

            @Override
            public PageQueryManager[] newArray(int size) {
                return new PageQueryManager[size];
            }
        };
    }
}
