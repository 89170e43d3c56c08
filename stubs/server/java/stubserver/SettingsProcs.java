/*
 * Stand-in for the company server's procedures of the system type lists (not the real ones): addDept, addLicenseType,
 * addVehiType, addOilType and addCostType each add the name given as a new row at the end of its list's order.
 */
package stubserver;

public class SettingsProcs {
    public static void register() {
        add("addDept", "department");
        add("addLicenseType", "vehicle_license_type");
        add("addVehiType", "vehicle_type");
        add("addOilType", "oiltype");
        add("addCostType", "cost_type");
    }

    private static void add(String proc, String table) {
        StubServer.PROCS.put(proc, (c, args) -> {
            StubServer.prep(c, "insert into " + table + " (name, n_order) select ?, coalesce(max(n_order), 0) + 1 from " + table,
                    args[0]).executeUpdate();
            return null;
        });
    }
}
