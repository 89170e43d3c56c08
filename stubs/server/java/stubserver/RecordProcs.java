/*
 * Stand-in for the company server's procedures of the seven record kinds (not the real ones): addXxx, modifyXxx,
 * delXxx, editXxxState and enumAllRecord, on the tables of schema.sql. The arguments come in the order the app sends
 * them; modify adds the id and the state after the add arguments, in an order that differs between kinds.
 */
package stubserver;

import java.util.Arrays;
import java.util.Collections;

public class RecordProcs {
    /** Kind (enumAllRecord's code is its place + 1), table, id column, the add arguments' columns, modify's tail. */
    private static final String[][] KINDS = {
            {"Refueling", "refueling", "id_refu", "vehicle,otp,ntime,station,cost,price_per,km,operator,img", "id,state"},
            {"Cost", "vehicle_cost", "id_cost", "vehicle,ntime,ntype,cost,img,operator,remark", "id,state"},
            {"Maintain", "maintain", "id_mt", "vehicle,inDate,inkm,nextDate,nextkm,cost,mtype,maddr,checker,img,operator", "id,state"},
            {"Insure", "insure", "id_insure", "vehicle,ntime,nexttime,hander,company,content,cost,img,operator", "state,id"},
            {"Audit", "audit", "id_audit", "vehicle,ntime,nexttime,hander,company,cost,img,operator", "state,id"},
            {"Fix", "fix", "id_fix", "vehicle,ntime,hander,company,cost,cost_part,content,img,operator", "state,id"},
            {"Accident", "accident", "id_acc", "vehicle,ntime,driver,addr,property,respon,cost,img,operator", "state,id"},
    };

    public static void register() {
        StringBuilder pending = new StringBuilder();
        for (int k = 0; k < KINDS.length; k++) {
            final String table = KINDS[k][1], id = KINDS[k][2], cols = KINDS[k][3];
            final int n = cols.split(",").length;
            final boolean idFirst = KINDS[k][4].startsWith("id");
            StubServer.PROCS.put("add" + KINDS[k][0], (c, a) -> StubServer.update(c, "insert into " + table + " (" + cols
                    + ") values (" + String.join(",", Collections.nCopies(n, "?")) + ")", (Object[]) Arrays.copyOf(a, n)));
            StubServer.PROCS.put("modify" + KINDS[k][0], (c, a) -> {
                Object[] p = Arrays.copyOf(a, n + 2, Object[].class);
                p[n] = a[idFirst ? n + 1 : n];
                p[n + 1] = a[idFirst ? n : n + 1];
                return StubServer.update(c, "update " + table + " set " + cols.replace(",", "=?,") + "=?, states=? where " + id + "=?", p);
            });
            StubServer.PROCS.put("del" + KINDS[k][0], (c, a) -> StubServer.update(c, "update " + table + " set del=1 where " + id + "=?", a[0]));
            StubServer.PROCS.put("edit" + KINDS[k][0] + "State", (c, a) -> StubServer.update(c, "update " + table + " set states=? where " + id + "=?", a[1], a[0]));
            pending.append(k == 0 ? "" : " union all ").append("select T.").append(id).append(", T.crtime, e.name, v.license_tag, ")
                    .append(k + 1).append(", T.operator from ").append(table).append(" T join employee e on T.operator=e.id_emp")
                    .append(" join vehicle_info v on T.vehicle=v.id_vehicle where T.del=0 and T.states=?");
        }
        final String sql = "select * from (" + pending + ") R order by 2 desc";
        StubServer.PROCS.put("enumAllRecord", (c, a) -> StubServer.prep(c, sql, Collections.nCopies(KINDS.length, "待审核").toArray()).executeQuery());
    }
}
