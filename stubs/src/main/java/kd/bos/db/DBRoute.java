/* Stands in for the host platform: the database a statement runs on; here every route is the one database. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("sys.meta");
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute basedata = new DBRoute("basedata");

    public DBRoute(String routeKey) {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
