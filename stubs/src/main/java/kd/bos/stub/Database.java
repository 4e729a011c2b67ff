/*
 * Host stand-in: the one H2 database behind the code's own SQL and the entity helpers. Its URL is
 * the setting "db.url" (in-memory by default; the runner uses a file under target/). The tables
 * come from the entities of entities.json, then schema.sql (tables with no entity, extra columns).
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Database {
    public static final String DEFAULT_URL = "jdbc:h2:mem:devportal;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static Connection connection;

    private Database() {
    }

    /** The connection, opened and given its tables on first use. */
    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(System.getProperty("db.url", DEFAULT_URL), "sa", "");
                connection.setAutoCommit(true);
                createTables();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTables() throws SQLException {
        try (InputStream in = Database.class.getClassLoader().getResourceAsStream("schema.sql");
                Statement st = connection.createStatement()) {
            for (String sql : Entities.ddl()) {
                st.execute(sql);
            }
            if (in != null) {
                for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    String s = sql.replaceAll("(?m)^--.*$", "").trim();
                    if (!s.isEmpty()) {
                        st.execute(s);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties every table (a test's fresh start). */
    public static synchronized void clear() {
        try (Statement st = connection().createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = st.executeQuery("select table_name from information_schema.tables where table_schema = 'PUBLIC'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String t : tables) {
                st.execute("delete from " + t);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String plain(String sql) {
        String s = sql.trim();
        return s.endsWith(";") ? s.substring(0, s.length() - 1) : s;
    }

    public static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(plain(sql));
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    public static int execute(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.execute();
            return ps.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Rows as maps of lower-case column label to value. */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static long nextId = System.currentTimeMillis() % 1_000_000_000L * 1000;

    /** A new unique long id. */
    public static synchronized long newId() {
        return ++nextId;
    }
}
