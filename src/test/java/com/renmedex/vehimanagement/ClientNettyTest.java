/*
 * Tests ClientNetty against the test server: plain selects, empty results, SQL errors, stored
 * procedures, paging, a role request, a refused connection and a reply cut short. query sends one
 * SQL string and blocks until its callback has stored the state and the reply in the fields.
 */
package com.renmedex.vehimanagement;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ClientNettyTest extends ServerTest {
    private Boolean ok;
    private JSONObject reply;

    private void query(String sql) throws Exception {
        // Reset so that the wait ends on this reply and not the previous one.
        ok = null;
        ClientNetty.VehicleCommonQuery(sql, new ClientNetty.CommonQueryResult() {
            @Override
            public void onResult(boolean state, JSONObject json) {
                ok = state;
                reply = json;
            }
        });
        waitFor(() -> ok != null);
    }

    @Test
    public void selectAnswersFieldsAndRowsAsStrings() throws Exception {
        // A column alias names its field, an empty column comes back as "", and a datetime comes
        // back as text with milliseconds.
        query("select name as '姓名', imghead, cast('2024-05-06 07:08:09' as datetime) from employee where id_emp=1");
        assertTrue(ok);
        assertEquals("姓名", reply.getJSONObject("field").getString("0"));
        JSONObject row = reply.getJSONObject("row0");
        assertEquals("王军", row.getString("0"));
        assertEquals("", row.getString("1"));
        assertEquals("2024-05-06T07:08:09.000", row.getString("2"));
        // One row plus "field" and one more key gives a length of 3.
        assertEquals(3, reply.length());
    }

    @Test
    public void emptySelectAndErrorAnswerFalseWithTheReply() throws Exception {
        // No rows gives false but still a reply, which ShowRecordActivity reads as the end of the
        // list.
        query("select name from employee where id_emp=-5");
        assertFalse(ok);
        assertNotNull(reply);
        query("select nothing from nowhere");
        assertFalse(ok);
        // A failing statement answers false with a non-empty "error".
        assertFalse(reply.getString("error").isEmpty());
        query("update employee set imghead='a.jpg' where id_emp=1");
        assertTrue(ok);
    }

    @Test
    public void execRunsTheProcedureWithItsArguments() throws Exception {
        // A doubled quote inside N'...' stands for one quote, so the stored name holds a single
        // quote.
        query("exec addDept N'车队''一'");
        assertTrue(ok);
        query("select name from department where n_order=5");
        assertEquals("车队'一", reply.getJSONObject("row0").getString("0"));
        query("exec noSuchProc 1");
        assertFalse(ok);
    }

    @Test
    public void pagesCarryARowNumberFirstAndEndPastTheLastRow() throws Exception {
        // Leading spaces and a capital Select are still paged; at 3 rows a page, the 5 rows with
        // del=0 come as 3, then 2, then a false reply.
        ClientNetty.PageQueryManager pages = new ClientNetty.PageQueryManager("  Select name from employee where del=0", 3, 0, "id_emp desc");
        query(pages.getNextPage());
        // Column 0 holds the row number, starting at 1, which moves the selected name to column 1.
        assertEquals("1", reply.getJSONObject("row0").getString("0"));
        assertEquals("陈静", reply.getJSONObject("row0").getString("1"));
        assertEquals(3 + 2, reply.length());
        query(pages.getNextPage());
        assertEquals(2 + 2, reply.length());
        assertEquals("王军", reply.getJSONObject("row1").getString("1"));
        query(pages.getNextPage());
        assertFalse(ok);
        // reset makes the next page the first one again.
        pages.reset();
        query(pages.getNextPage());
        assertEquals("陈静", reply.getJSONObject("row0").getString("1"));
    }

    @Test
    public void aRoleRequestAndAFailedConnection() throws Exception {
        final JSONObject[] result = new JSONObject[1];
        final boolean[] done = new boolean[2];
        // The role request runs ClientNetty on its own thread, and the answer comes back in the
        // runnable's isOk and obj.
        new Thread(new ClientNetty(new JSONObject().put("get", "dept"), Common.Role.GetDept.ordinal(), new Handler(Looper.getMainLooper()),
                new ClientNetty.ResultRunnable() {
                    @Override
                    public void run() {
                        done[0] = isOk;
                        result[0] = obj;
                    }
                })).start();
        waitFor(() -> result[0] != null);
        assertTrue(done[0]);
        assertEquals("综合办公室", result[0].getString("dept0"));

        String port = System.getProperty("vehi.server.port");
        // Binding port 0 gives a free port, which closes again at the end of the try, so a
        // connection there fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("vehi.server.port", String.valueOf(closed.getLocalPort()));
        }
        try {
            query("select 1");
            // A failed connection answers false with a null reply, unlike an empty result.
            assertFalse(ok);
            assertNull(reply);
        } finally {
            // The port is restored so later tests reach the server again.
            System.setProperty("vehi.server.port", port);
        }

        // the NIO.2 reader: a reply cut short, the server gone before the length its header gives, fails
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             AsynchronousSocketChannel channel = AsynchronousSocketChannel.open()) {
            channel.connect(server.getLocalSocketAddress()).get();
            // Closing the accepted socket ends the stream right after the bytes written.
            try (Socket s = server.accept()) {
                s.getOutputStream().write(new byte[]{'R', 'E', 'T', '0', 100, 0, 0, 0, '{', '"'});
            }
            CountDownLatch latch = new CountDownLatch(1);
            ClientNetty.ResultRunnable cut = new ClientNetty.ResultRunnable() {
                @Override
                public void run() {
                }
            };
            ByteBuffer buffer = ByteBuffer.allocate(1024);
            // The buffer is both the read target and the attachment. The test waits on the latch
            // for the reader to finish, then checks strError for its message.
            channel.read(buffer, buffer, new ReadHandler(channel, latch, new Handler(Looper.getMainLooper()), cut));
            assertTrue(latch.await(5, TimeUnit.SECONDS));
            assertEquals("网络数据接收失败", cut.strError);
        }
    }
}
