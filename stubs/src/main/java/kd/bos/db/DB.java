// Stand-in of the host platform's API, written from this module's calls; not part of the product.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.db.tx.TX;

/**
 * The one embedded H2 store behind every route. Tables are created from the entity metadata when
 * the store opens. Statements run on the thread's open transaction, else on the thread's autocommit connection.
 */
public class DB {
    private static final String URL = "jdbc:h2:mem:frm;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private static volatile boolean ready;
    private static final ThreadLocal<Connection> AUTO = new ThreadLocal<>();

    /** Opens a new connection to the store; used by TX for each new transaction. */
    public static Connection newConnection(boolean autoCommit) {
        init();
        try {
            Connection c = DriverManager.getConnection(URL, "sa", "");
            c.setAutoCommit(autoCommit);
            return c;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private static void init() {
        if (!ready) {
            synchronized (DB.class) {
                if (!ready) {
                    try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
                        Schema.createAll(c);
                        ready = true;
                    } catch (SQLException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    private interface Work<T> {
        T run(Connection c) throws Exception;
    }

    private static <T> T run(Work<T> work) {
        Connection tx = TX.currentConnection();
        try {
            if (tx == null) {
                tx = AUTO.get();
                if (tx == null || tx.isClosed()) {
                    tx = newConnection(true);
                    AUTO.set(tx);
                }
            }
            return work.run(tx);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(Schema.dialect(sql));
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, Schema.toDb(params[i]));
        }
        return ps;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    /** Returns whether any row was changed. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return update(route, sql, params) > 0;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    private static int update(DBRoute route, String sql, Object[] params) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> toDataSet(algoKey, rs));
    }

    /** Copies a result set into a DataSet named by the lower-cased column labels. */
    private static DataSet toDataSet(String algoKey, ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] fields = new String[n];
        DataType[] types = new DataType[n];
        for (int i = 0; i < n; i++) {
            fields[i] = md.getColumnLabel(i + 1).toLowerCase();
            types[i] = dataType(md.getColumnType(i + 1));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(RowMetaFactory.createRowMeta(fields, types));
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                row[i] = Schema.fromDb(rs.getObject(i + 1));
            }
            builder.append(row);
        }
        return builder.build();
    }

    private static DataType dataType(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
                return DataType.TimestampType;
            case Types.BOOLEAN:
                return DataType.BooleanType;
            default:
                return DataType.StringType;
        }
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return query(route, "select count(*) from information_schema.tables where upper(table_name) = upper(?)",
                new Object[] { table }, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }
}
