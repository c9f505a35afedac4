/*
 * Stand-in for the company / cloud database behind the vendor's API server: an in-memory H2
 * database in MSSQLServer mode, seeded from stubs/server/seed.sql, that runs the T-SQL the app
 * sends (with the few translations H2 needs) and the server's own parameterised SQL.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one H2 connection per instance, in an in-memory database whose name comes from a counter.
 * Every public call except first is synchronized on the instance, and first goes through query, so
 * statements run one at a time on that single connection. A SQL Server instance would instead
 * serve many sessions at once.
 */
public class StubDatabase implements AutoCloseable {

    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final Pattern NOLOCK = Pattern.compile("WITH\\s*\\(\\s*NOLOCK\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUOTED_ALIAS = Pattern.compile("\\bAS\\s+'([^']*)'", Pattern.CASE_INSENSITIVE);

    private final Connection connection;

    public StubDatabase(Path seed) throws SQLException, IOException {
        // Registers H2 for this class loader: each Robolectric sandbox loads its own copy.
        org.h2.Driver.load();
        connection = DriverManager.getConnection("jdbc:h2:mem:genesis_stub_" + COUNTER.incrementAndGet()
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1");
        String script = Files.readString(seed, StandardCharsets.UTF_8);
        try (Statement st = connection.createStatement()) {
            for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
                String body = stripComments(sql).trim();
                if (!body.isEmpty()) st.execute(body);
            }
        }
    }

    private static String stripComments(String sql) {
        StringBuilder sb = new StringBuilder();
        for (String line : sql.split("\\r?\\n")) {
            if (!line.trim().startsWith("--")) sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /**
     * The app's T-SQL as H2 takes it: table hints WITH(NOLOCK) are dropped and column aliases
     * written as strings (AS 'TOT') become bracketed names.
     */
    public static String translate(String sql) {
        // H2 does not take the NOLOCK hint. Dropping it changes nothing here, since one connection
        // runs every statement and no other session's uncommitted rows exist to read.
        String out = NOLOCK.matcher(sql).replaceAll(" ");
        Matcher m = QUOTED_ALIAS.matcher(out);
        out = m.replaceAll(r -> Matcher.quoteReplacement("AS [" + r.group(1) + "]"));
        return out.trim();
    }

    /** Runs the app's SQL. A query gives its rows; any other statement gives [{ROWS: count}]. */
    public synchronized JsonArray runAppSql(String sql) throws SQLException {
        try (Statement st = connection.createStatement()) {
            if (st.execute(translate(sql))) {
                try (ResultSet rs = st.getResultSet()) {
                    return toJson(rs);
                }
            }
            JsonObject row = new JsonObject();
            row.addProperty("ROWS", st.getUpdateCount());
            JsonArray rows = new JsonArray();
            rows.add(row);
            return rows;
        }
    }

    /** A parameterised query of the server itself. */
    public synchronized JsonArray query(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            return toJson(rs);
        }
    }

    /** The first row of a query, or null. */
    public JsonObject first(String sql, Object... args) throws SQLException {
        JsonArray rows = query(sql, args);
        return rows.size() == 0 ? null : rows.get(0).getAsJsonObject();
    }

    /** A parameterised change; the number of rows changed. */
    public synchronized int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args)) {
            return ps.executeUpdate();
        }
    }

    /** Reads one binary column of the first matching row, or null. */
    public synchronized byte[] bytes(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getBytes(1) : null;
        }
    }

    /** Runs work as one transaction. */
    public synchronized <T> T transaction(SqlWork<T> work) throws SQLException {
        connection.setAutoCommit(false);
        try {
            T result = work.run(this);
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    public interface SqlWork<T> {
        T run(StubDatabase db) throws SQLException;
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (a instanceof byte[]) ps.setBytes(i + 1, (byte[]) a);
            else ps.setObject(i + 1, a);
        }
        return ps;
    }

    /** Rows as JSON objects keyed by column label; SQL NULL becomes "" and binary data Base64. */
    private static JsonArray toJson(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        JsonArray rows = new JsonArray();
        while (rs.next()) {
            JsonObject row = new JsonObject();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String key = md.getColumnLabel(i);
                Object v = rs.getObject(i);
                int type = md.getColumnType(i);
                if (v == null) {
                    row.add(key, new JsonPrimitive(""));
                } else if (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY || type == Types.BLOB) {
                    row.addProperty(key, Base64.getEncoder().encodeToString(rs.getBytes(i)));
                } else if (v instanceof BigDecimal) {
                    row.addProperty(key, ((BigDecimal) v).doubleValue());
                } else if (v instanceof Number) {
                    row.addProperty(key, (Number) v);
                } else if (v instanceof Boolean) {
                    row.addProperty(key, (Boolean) v ? "Y" : "N");
                } else {
                    row.addProperty(key, v.toString());
                }
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    public synchronized void close() {
        try (Statement st = connection.createStatement()) {
            // SHUTDOWN drops the in-memory database, which DB_CLOSE_DELAY=-1 would otherwise keep
            // after the connection closes.
            st.execute("SHUTDOWN");
        } catch (SQLException ignored) {
            // already closed
        }
        try {
            connection.close();
        } catch (SQLException ignored) {
            // already closed
        }
    }
}
