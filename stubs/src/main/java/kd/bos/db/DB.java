/* Stands in for the host platform: runs the code's own SQL as written on the one database (kd.bos.stub.Database). */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.stub.Database;

public final class DB {
    private DB() {
    }

    private static Object[] values(SqlParameter[] params) {
        Object[] v = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < v.length; i++) {
            v[i] = params[i].getValue();
        }
        return v;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    /**
     * The route is ignored here, so every query runs on the one stub database, while the host's DB
     * runs it on the database the route selects.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = Database.prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        return query(route, sql, values(params), handler);
    }

    public static boolean execute(DBRoute route, String sql) {
        Database.execute(sql);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object... params) {
        Database.execute(sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, SqlParameter[] params) {
        Database.execute(sql, values(params));
        return true;
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Database.execute(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DataSet.ofMaps(Database.rows(sql, params));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return DataSet.ofMaps(Database.rows(sql));
    }

    public static long genLongId(String table) {
        return Database.newId();
    }

    public static long genGlobalLongId() {
        return Database.newId();
    }

    public static String genStringId(String table) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
    }
}
