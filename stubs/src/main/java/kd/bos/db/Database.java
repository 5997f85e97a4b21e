/*
 * Stand-in for the platform's database layer: the one embedded H2 database that serves every
 * route. Its JDBC URL is the system property "kd.db.url" (in-memory by default). The tables come
 * from schema.sql on the class path and are created on first use.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Holds one lazily opened H2 connection: connection() opens it and runs schema.sql, and reset
 * drops every object, clears the cached column types and runs schema.sql again before the data
 * script. runScript runs a statement at each line ending in ';' and skips lines starting with
 * "--". query binds java.util.Date as Timestamp, and it reads dates back as java.util.Date,
 * Integer and Short as Long, and BigDecimal without trailing zeros and with a scale of at least
 * zero, so 12.50 gives 12.5 and 100.00 gives 1E+2 and then 100. Every SQLException becomes an
 * IllegalStateException.
 */
public final class Database {

    public static final String URL_PROPERTY = "kd.db.url";
    private static final String DEFAULT_URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";

    private static Connection connection;
    private static final Map<String, Map<String, Integer>> COLUMN_TYPES = new HashMap<>();

    private Database() {
    }

    /** The shared connection; the schema is created the first time. */
    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL), "sa", "");
                runScript(readResource("schema.sql"));
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("cannot open the database: " + e.getMessage(), e);
        }
    }

    /** Drops every table, creates the schema again and runs the given SQL script. */
    public static synchronized void reset(String dataScript) {
        try (Statement st = connection().createStatement()) {
            st.execute("DROP ALL OBJECTS");
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        COLUMN_TYPES.clear();
        runScript(readResource("schema.sql"));
        if (dataScript != null) {
            runScript(dataScript);
        }
    }

    /** Runs a script of statements separated by ';' at line ends. */
    public static synchronized void runScript(String script) {
        StringBuilder sql = new StringBuilder();
        try (Statement st = connection().createStatement()) {
            for (String line : script.split("\n")) {
                String trimmed = line.trim();
                if (trimmed.startsWith("--") || trimmed.isEmpty()) {
                    continue;
                }
                sql.append(line).append('\n');
                if (trimmed.endsWith(";")) {
                    st.execute(sql.toString().trim().replaceAll(";$", ""));
                    sql.setLength(0);
                }
            }
            if (sql.toString().trim().length() > 0) {
                st.execute(sql.toString());
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + "\n" + sql, e);
        }
    }

    /** Runs a select with bound parameters and reads every row into a DataSet. */
    public static synchronized DataSet query(String sql, List<?> params, List<String> names) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                Field[] fields = new Field[n];
                for (int i = 0; i < n; i++) {
                    String name = names != null ? names.get(i) : md.getColumnLabel(i + 1);
                    fields[i] = new Field(name, DataType.fromSqlType(md.getColumnType(i + 1)));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] values = new Object[n];
                    for (int i = 0; i < n; i++) {
                        values[i] = readValue(rs.getObject(i + 1));
                    }
                    rows.add(values);
                }
                return new DataSet(new RowMeta(fields), rows);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("query failed: " + e.getMessage() + "\n" + sql, e);
        }
    }

    /** Runs an insert, update or delete with bound parameters; returns the number of rows. */
    public static synchronized int update(String sql, List<?> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("update failed: " + e.getMessage() + "\n" + sql, e);
        }
    }

    /** Column name (lower case) to JDBC type of a table; empty when there is no such table. */
    public static synchronized Map<String, Integer> columns(String table) {
        return COLUMN_TYPES.computeIfAbsent(table.toLowerCase(Locale.ROOT), t -> {
            Map<String, Integer> cols = new HashMap<>();
            try (ResultSet rs = connection().getMetaData().getColumns(null, null, t.toUpperCase(Locale.ROOT), null)) {
                while (rs.next()) {
                    cols.put(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT), rs.getInt("DATA_TYPE"));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            return cols;
        });
    }

    /** The next value for a generated id. */
    public static synchronized long nextId() {
        DataSet ds = query("SELECT NEXT VALUE FOR seq_id", new ArrayList<>(), null);
        return ds.iterator().next().getLong(0);
    }

    private static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        for (int i = 0; params != null && i < params.size(); i++) {
            Object v = params.get(i);
            if (v instanceof Date && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    private static Object readValue(Object v) {
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        return v;
    }

    private static String readResource(String name) {
        try (InputStream in = Database.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("missing resource " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Whether a column of a table holds numbers (used to convert string filter values). */
    public static boolean isNumeric(String table, String column) {
        Integer type = columns(table).get(column.toLowerCase(Locale.ROOT));
        return type != null && NUMERIC.contains(type);
    }

    private static final Set<Integer> NUMERIC = new HashSet<>(List.of(java.sql.Types.BIGINT, java.sql.Types.INTEGER,
            java.sql.Types.DECIMAL, java.sql.Types.NUMERIC, java.sql.Types.SMALLINT));
}
