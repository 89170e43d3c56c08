/*
 * Stand-in for the company server, part of start, login, home, messages and "me" (not the real one): the message list
 * procedure pageMsg, and the app-update server UpdateApp asks (version.txt, vehicle.apk) as HTTP services.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MainProcs {
    /** The version version.txt answers; the app is version 31 and offers the update when this is higher. */
    public static int version = 31;

    static void register() {
        // exec pageMsg receiver,page: the receiver's messages (-1 = dispatchers and admins), newest first, 10 a page from 1
        StubServer.PROCS.put("pageMsg", (c, a) -> StubServer.prep(c, "select row_number() over (order by m.cttime desc, m.id_msg desc),"
                + " m.cttime, m.id_msg, m.msg, m.type, m.itmeID, m.activity, e.telphone, p.name_ch, e.imghead, e.name, m.bread"
                + " from msg m left join employee e on m.sender=e.id_emp left join privileges p on e.privilege=p.id_pri"
                + " where m.del=0 and m.receiver=? order by m.cttime desc, m.id_msg desc offset ? rows fetch next 10 rows only",
                a[0], (Integer.parseInt(a[1]) - 1) * 10).executeQuery());
        StubServer.HTTP.put("/version.txt", x -> send(x, version + "\n"));    // a text file: the number and a line end
        // any bytes: not a signed package, so the app refuses to install it
        StubServer.HTTP.put("/vehicle.apk", x -> send(x, "vehicle.apk of the stand-in update server"));
    }

    private static void send(HttpExchange x, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
