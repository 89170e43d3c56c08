/*
 * Stand-in for the company server (not the real one): a small TCP server on loopback that answers the app's requests
 * on an in-memory H2 database in MODE=MSSQLServer, made from schema.sql and seed.sql (test resources).
 * Request frame: "REQ0", int32 LE total length (12-byte header included), int32 LE Common.Role ordinal, UTF-8 JSON.
 * Reply frame: "RET0", int32 LE total length (8-byte header included), UTF-8 JSON, in one write; then the socket closes.
 * Port: system property vehi.server.port (main: 8899 when unset; start(): a free port when unset or 0), which start()
 * sets to the port in use. The plain HTTP services beside it (the areas' HTTP stand-ins, in HTTP) listen on
 * vehi.http.port (main: 8898, start(): a free port when unset), and start() points the setting vehi.update.url there.
 * Run alone:
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer
 */
package stubserver;

import com.renmedex.vehimanagement.Common;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.h2.tools.RunScript;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public static final String PORT = "vehi.server.port";
    static final String URL = "jdbc:h2:mem:vehi;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE;DB_CLOSE_DELAY=-1";

    /** A stored procedure: gets the exec's arguments as text (null for NULL); returns the rows to answer, or null. */
    public interface Proc {
        ResultSet run(Connection c, String[] args) throws SQLException;
    }

    /** Stored procedures by name, any case: each area adds a class registering its own, called by one line here. */
    public static final Map<String, Proc> PROCS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** HTTP services by path, added by the areas like their procedures. */
    public static final Map<String, HttpHandler> HTTP = new TreeMap<>();
    static {
        // one line per area
        MainProcs.register();
        SettingsProcs.register();
        RecordProcs.register();
        TaskProcs.register();
        VehicleProcs.register();
    }

    private static ServerSocket server;
    private static HttpServer http;

    public static synchronized int start() throws Exception {
        if (server == null) {
            server = new ServerSocket(Integer.getInteger(PORT, 0), 50, InetAddress.getLoopbackAddress());
            System.setProperty(PORT, String.valueOf(server.getLocalPort()));
            Thread t = new Thread(StubServer::accept, "stub-server");
            t.setDaemon(true);
            t.start();
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("vehi.http.port", 0)), 0);
            for (Map.Entry<String, HttpHandler> e : HTTP.entrySet()) http.createContext(e.getKey(), e.getValue());
            http.start();
            System.setProperty("vehi.update.url", "http://localhost:" + http.getAddress().getPort());
            reset();
        }
        return server.getLocalPort();
    }

    public static synchronized void stop() throws Exception {
        if (server != null) server.close();
        if (http != null) http.stop(0);
        server = null;
        http = null;
    }

    /** Drops everything and makes the database again from schema.sql and seed.sql; points the violation query at HTTP. */
    public static synchronized void reset() throws Exception {
        try (Connection c = db()) {
            c.createStatement().execute("drop all objects");
            for (String f : new String[]{"/schema.sql", "/seed.sql"}) {
                RunScript.execute(c, new InputStreamReader(StubServer.class.getResourceAsStream(f), StandardCharsets.UTF_8));
            }
            if (http != null) prep(c, "insert into sys_items (ntype, child_id, name) values (1, 0, ?)",
                    System.getProperty("vehi.update.url") + VehicleProcs.ILLEGAL_URL).executeUpdate();
        }
    }

    public static Connection db() throws SQLException {
        return org.h2.Driver.load().connect(URL, new Properties());
    }

    public static PreparedStatement prep(Connection c, String sql, Object... params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    /** A procedure's statement without rows: answers result true. */
    static ResultSet update(Connection c, String sql, Object... params) throws SQLException {
        prep(c, sql, params).executeUpdate();
        return null;
    }

    /** The rows of a query on the database, for tests. */
    public static List<Object[]> query(String sql, Object... params) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (Connection c = db(); ResultSet rs = prep(c, sql, params).executeQuery()) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
                rows.add(row);
            }
        }
        return rows;
    }

    public static void main(String[] args) throws Exception {
        if (System.getProperty(PORT) == null) System.setProperty(PORT, "8899");
        if (System.getProperty("vehi.http.port") == null) System.setProperty("vehi.http.port", "8898");
        System.out.println("stand-in server on 127.0.0.1:" + start());
        Thread.currentThread().join();
    }

    private static void accept() {
        ServerSocket ss = server;
        while (!ss.isClosed()) {
            try {
                final Socket s = ss.accept();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (Exception e) {
                // closed by stop()
            }
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[12];
            in.readFully(head);
            if (!new String(head, 0, 4, StandardCharsets.US_ASCII).equals("REQ0")) return;
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            byte[] body = new byte[h.getInt(4) - 12];
            in.readFully(body);
            byte[] out = handle(h.getInt(8), new String(body, StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8);
            ByteBuffer frame = ByteBuffer.allocate(8 + out.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.put("RET0".getBytes(StandardCharsets.US_ASCII)).putInt(8 + out.length).put(out);
            s.getOutputStream().write(frame.array());
            s.getOutputStream().flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static JSONObject handle(int role, String body) throws Exception {
        try (Connection c = db()) {
            JSONObject q = new JSONObject(body);
            switch (Common.Role.values()[role]) {
                case VehicleLogin: return login(c, q);
                case VehicleRegister: return register(c, q);
                case GetDept: return dept(c);
                case VehicleReg: return VehicleProcs.reg(c, q);
                case GetVehicleInfo: return VehicleProcs.info(c, q);
                case VehicleCommonQuery: return query(c, q.getString("statement"));
                case VehicleUpdateImage: return upload(c, q);
                case VehicleDownImage: return download(c, q);
                case VehicleNotify: return notify(c, q);
                default: return fail("不支持的请求 " + role);
            }
        } catch (Exception e) {
            return fail(String.valueOf(e.getMessage()));
        }
    }

    static JSONObject fail(String error) throws Exception {
        return new JSONObject().put("result", false).put("error", error);
    }

    static JSONObject login(Connection c, JSONObject q) throws Exception {
        String user = q.getString("user"), pwd = q.getString("pwd");
        ResultSet rs = prep(c, "select e.name, d.name, e.pwd, p.name_en, e.telphone, e.id_emp, e.imghead, p.name_ch, e.dept"
                + " from employee e left join department d on e.dept=d.id_dept left join privileges p on e.privilege=p.id_pri"
                + " where (e.telphone=? or e.name=?) and e.del=0", user, user).executeQuery();
        String[] keys = {"name", "dept", "pwd", "privilege", "phone", "id", "head", "pri_ch", "dept_id"};
        while (rs.next()) {
            if (!pwd.equals(rs.getString(3))) continue;
            JSONObject r = new JSONObject().put("result", true);
            for (int i = 0; i < keys.length; i++) r.put(keys[i], text(rs.getObject(i + 1)));
            return r;
        }
        return fail("用户名或密码错误");
    }

    static JSONObject register(Connection c, JSONObject q) throws Exception {
        String name = q.getString("user");
        if (prep(c, "select 1 from employee where telphone=? and del=0", q.getString("phone")).executeQuery().next()) {
            return fail("该手机号已注册");
        }
        PreparedStatement ps = prep(c, "insert into employee (name, telphone, pwd, dept, privilege) values (?, ?, ?,"
                + " (select min(id_dept) from department where name=? and del=0), (select id_pri from privileges where name_en=''))",
                name, q.getString("phone"), q.getString("pwd"), q.getString("dpt"));
        ps.executeUpdate();
        ResultSet id = ps.getGeneratedKeys();
        id.next();
        return new JSONObject().put("result", true).put("error", "注册成功，请等待管理员分配权限")
                .put("name", name).put("id", id.getString(1));
    }

    static JSONObject dept(Connection c) throws Exception {
        ResultSet rs = prep(c, "select name from department where del=0 order by n_order, id_dept").executeQuery();
        JSONObject r = new JSONObject().put("result", true);
        for (int n = 0; rs.next(); n++) r.put("dept" + n, rs.getString(1));
        return r.length() > 1 ? r : fail("没有部门");
    }

    static JSONObject upload(Connection c, JSONObject q) throws Exception {
        String name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
        prep(c, "insert into image_store (name, data) values (?, ?)", name,
                Base64.getMimeDecoder().decode(q.getString("image"))).executeUpdate();
        return new JSONObject().put("result", true).put("name", name);
    }

    static JSONObject download(Connection c, JSONObject q) throws Exception {
        ResultSet rs = prep(c, "select data from image_store where name=?", q.getString("path")).executeQuery();
        if (!rs.next()) return fail("图片不存在");
        return new JSONObject().put("result", true).put("bitmap", Base64.getEncoder().encodeToString(rs.getBytes(1)));
    }

    /** Stores the message for the message list; the push to the phone is the push vendor's and not rebuilt here. */
    static JSONObject notify(Connection c, JSONObject q) throws Exception {
        JSONObject extras = new JSONObject();
        JSONArray a = q.optJSONArray("extras");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                String key = k.next();
                extras.put(key, o.get(key));
            }
        }
        prep(c, "insert into msg (sender, receiver, msg, summary, type, activity, itmeID, cttime) values (?, ?, ?, ?, ?, ?, ?, getdate())",
                q.optString("sender"), q.optString("receiver"), q.optString("msg"), q.optString("summary"),
                extras.optString("type"), extras.optString("activity"), extras.optString("id")).executeUpdate();
        return new JSONObject().put("result", true);
    }

    /**
     * The procedure name is read as one word, so "exec dbo.pageMsg 1" matches with the name "dbo"
     * and ".pageMsg 1" as its arguments, and the lookup then fails. SQL Server resolves a
     * schema-qualified procedure name instead. A bracketed name such as [pageMsg] does not match
     * this pattern at all, so it goes to H2 as plain SQL.
     */
    private static final Pattern EXEC = Pattern.compile("(?is)\\s*exec(?:ute)?\\s+(\\w+)(.*?);?\\s*");
    private static final Pattern ARG = Pattern.compile("\\G\\s*(?:[Nn]?'((?:[^']|'')*)'|([^,']*?))\\s*(,|$)");

    /** VehicleCommonQuery: runs the T-SQL text, or the stored procedure of an exec. */
    static JSONObject query(Connection c, String sql) throws Exception {
        try (Statement st = c.createStatement()) {
            ResultSet rs;
            Matcher m = EXEC.matcher(sql);
            if (m.matches()) {
                // Procedures exist here only as the Java handlers in PROCS. A CREATE PROCEDURE
                // sent as text goes to H2 and never adds a name that exec can find here, unlike
                // SQL Server, where a created procedure can then be called by exec.
                Proc p = PROCS.get(m.group(1));
                if (p == null) return fail("Could not find stored procedure '" + m.group(1) + "'.");
                rs = p.run(c, args(m.group(2).trim()));
            } else {
                // Text that is not an exec runs on H2 in MSSQLServer mode, which accepts only part
                // of T-SQL. Variables and procedural batches such as DECLARE @x fail here, where
                // SQL Server runs them.
                rs = st.execute(aliases(sql)) ? st.getResultSet() : null;
            }
            return rs == null ? new JSONObject().put("result", true) : rows(rs);
        }
    }

    /** The exec's arguments: numbers as they are, 'text' or N'text' with '' for a quote, null for NULL. */
    static String[] args(String s) {
        List<String> args = new ArrayList<>();
        Matcher a = ARG.matcher(s);
        while (!s.isEmpty() && a.find()) {
            // Arguments are bound by position only. A named argument such as @page=2 arrives as
            // the text "@page=2" in its place, and an OUTPUT marker stays part of the argument's
            // text. SQL Server instead binds @name=value to the parameter of that name.
            args.add(a.group(1) != null ? a.group(1).replace("''", "'") : a.group(2).equalsIgnoreCase("null") ? null : a.group(2));
            if (a.group(3).isEmpty()) break;
        }
        return args.toArray(new String[0]);
    }

    /** result, field {"0": label, ...}, row0.. {"0": value, ...}; no rows answers result false. */
    static JSONObject rows(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        JSONObject field = new JSONObject(), r = new JSONObject().put("result", true).put("field", field);
        for (int i = 0; i < md.getColumnCount(); i++) field.put(String.valueOf(i), md.getColumnLabel(i + 1));
        int n = 0;
        for (; rs.next(); n++) {
            JSONObject row = new JSONObject();
            for (int i = 0; i < md.getColumnCount(); i++) row.put(String.valueOf(i), text(rs.getObject(i + 1)));
            r.put("row" + n, row);
        }
        return n > 0 ? r : fail("查询结果为空");
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    static String text(Object v) {
        if (v == null) return "";
        if (v instanceof Timestamp) return ((Timestamp) v).toLocalDateTime().format(TIME);
        if (v instanceof java.sql.Date) return v + "T00:00:00.000";
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Double || v instanceof Float) return BigDecimal.valueOf(((Number) v).doubleValue()).toPlainString();
        return v.toString();
    }

    private static final Pattern AS = Pattern.compile("(?i)\\bas\\s*$");
    private static final Pattern COLUMN_END = Pattern.compile("(\\w+|[)\\]\"])\\s+$");
    private static final Pattern ALIAS_END = Pattern.compile("(?i)^\\s*(,|from\\b)");
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("select", "distinct", "top", "where", "and",
            "or", "not", "like", "in", "is", "when", "then", "else", "on", "set", "by", "values", "between", "having",
            "exists", "all", "any", "some", "union", "return", "case", "escape"));

    /**
     * T-SQL takes a single-quoted column alias; H2 wants it double-quoted. A quoted string is an alias when it follows
     * "as", or follows a column expression (not a keyword) after blanks and comes before "," or "from".
     */
    static String aliases(String sql) {
        StringBuilder out = new StringBuilder();
        int i = 0, n = sql.length();
        while (i < n) {
            char q = sql.charAt(i);
            if (q != '\'' && q != '"') {
                out.append(q);
                i++;
                continue;
            }
            int j = i + 1;
            while (j < n) {
                if (sql.charAt(j) == q) {
                    if (j + 1 < n && sql.charAt(j + 1) == q) j++;
                    else break;
                }
                j++;
            }
            String token = sql.substring(i, Math.min(j + 1, n));
            String before = sql.substring(0, i);
            Matcher w = COLUMN_END.matcher(before);
            if (q == '\'' && j < n && (AS.matcher(before).find() || w.find()
                    && !KEYWORDS.contains(w.group(1).toLowerCase()) && ALIAS_END.matcher(sql.substring(j + 1)).find())) {
                token = '"' + token.substring(1, token.length() - 1).replace("''", "'").replace("\"", "\"\"") + '"';
            }
            out.append(token);
            i = j + 1;
        }
        return out.toString();
    }
}
