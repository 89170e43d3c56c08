/*
 * Stand-in for the company server's vehicle side (not the real one): Roles GetVehicleInfo and VehicleReg, the procedure
 * addDriver, and a stand-in of the traffic-violation web service that VehiIllegal asks over HTTP, answering JSONP from
 * the violation records held per plate (table violation).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VehicleProcs {
    /** Path and query of the violation service, with VehiIllegal's placeholders; reset() stores it in sys_items. */
    static final String ILLEGAL_URL = "/traffic/query?cb=jsonp1&hphm=%VEHICODE&engine=%ENGINECODE&body=%FRAMECODE";

    static void register() {
        StubServer.PROCS.put("addDriver", (c, a) -> {
            StubServer.prep(c, "insert into drivers_info (employee_id, sex, id_card, license_date, license_code, license_type,"
                    + " addr, photo, cur_vehicle) values (?, ?, ?, ?, ?, ?, ?, ?, ?)", (Object[]) a).executeUpdate();
            return null;
        });
        StubServer.HTTP.put("/traffic/query", VehicleProcs::illegal);
    }

    /** Role GetVehicleInfo: the vehicles whose plate holds name, in the 21 columns VehicleInfo reads; no date is 1900-01-01. */
    static JSONObject info(Connection c, JSONObject q) throws Exception {
        return StubServer.rows(StubServer.prep(c, "select v.license_tag, t.name, s.name, d.name, isnull(v.buytime, '1900-01-01'),"
                + " v.buyprice, v.deprecition, v.km, v.seat, v.asset, isnull(v.insure, '1900-01-01'), v.insure_cycle,"
                + " isnull(v.audit, '1900-01-01'), v.audit_cycle, isnull(v.maintain, '1900-01-01'), v.maintain_cycle, v.maintain_KM,"
                + " v.frame_code, v.engine_code, v.descr, v.task from vehicle_info v left join vehicle_type t on v.type=t.id_vehi_type"
                + " left join vehicle_state s on v.state=s.id_vehi_state left join department d on v.dept=d.id_dept"
                + " where v.del=0 and v.license_tag like ? order by v.id_vehicle", "%" + q.getString("name") + "%").executeQuery());
    }

    private static final String[] KEYS = {"licence", "type", "state", "dept", "buytime", "buyprice", "deprecition", "km", "seat",
            "asset", "insure", "insure_cycle", "audit", "audit_cycle", "maintain", "maintain_cycle", "maintain_KM", "frame_code",
            "engine_code", "desc", "orign"};
    private static final String COLUMNS = "license_tag, type, state, dept, buytime, buyprice, deprecition, km, seat, asset, insure,"
            + " insure_cycle, audit, audit_cycle, maintain, maintain_cycle, maintain_KM, frame_code, engine_code, descr";
    private static final String VALUES = "?, (select id_vehi_type from vehicle_type where name=?),"
            + " (select id_vehi_state from vehicle_state where name=?), (select min(id_dept) from department where name=? and del=0),"
            + " nullif(?, ''), nullif(?, ''), nullif(?, ''), nullif(?, ''), nullif(?, ''), ?, nullif(?, ''), nullif(?, ''),"
            + " nullif(?, ''), nullif(?, ''), nullif(?, ''), nullif(?, ''), nullif(?, ''), ?, ?, ?";

    /** Role VehicleReg: a new vehicle when orign is empty, else the vehicle with the plate orign; type, state, dept by name. */
    static JSONObject reg(Connection c, JSONObject q) throws Exception {
        Object[] p = new Object[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) p[i] = q.getString(KEYS[i]);
        if (q.getString("orign").isEmpty()) {
            StubServer.prep(c, "insert into vehicle_info (" + COLUMNS + ") values (" + VALUES + ")",
                    Arrays.copyOf(p, KEYS.length - 1)).executeUpdate();
        } else if (StubServer.prep(c, "update vehicle_info set (" + COLUMNS + ") = (" + VALUES + ") where license_tag=? and del=0",
                p).executeUpdate() == 0) {
            return StubServer.fail("没有车辆 " + q.getString("orign"));
        }
        return new JSONObject().put("result", true);
    }

    /** The violation service: cb({"data":{"lists":[{time, address, fine, point, violation_type}, ...]}}) for the plate hphm. */
    static void illegal(HttpExchange x) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : x.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        byte[] body;
        try (Connection c = StubServer.db(); ResultSet rs = StubServer.prep(c, "select vtime, address, fine, point, violation_type"
                + " from violation where license_tag=? order by vtime", query.get("hphm")).executeQuery()) {
            JSONArray lists = new JSONArray();
            while (rs.next()) {
                lists.put(new JSONObject().put("time", rs.getString(1)).put("address", rs.getString(2)).put("fine", rs.getString(3))
                        .put("point", rs.getString(4)).put("violation_type", rs.getString(5)));
            }
            body = (query.get("cb") + "(" + new JSONObject().put("data", new JSONObject().put("lists", lists)) + ")")
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        x.getResponseHeaders().set("Content-Type", "application/javascript; charset=utf-8");
        x.sendResponseHeaders(200, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
