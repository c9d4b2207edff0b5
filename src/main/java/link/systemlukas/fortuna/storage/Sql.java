package link.systemlukas.fortuna.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.UUID;

/**
 * Small JDBC helpers shared by the stores. Values always travel as bound parameters, never inside
 * the SQL text. The connection belongs to the caller and is never closed here.
 */
final class Sql {

    private Sql() {}

    /** A statement with the arguments bound but not executed; the caller closes it. */
    static PreparedStatement prepare(Connection c, String sql, Object... args) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        try {
            bind(ps, args);
        } catch (SQLException | RuntimeException e) {
            // The caller never receives the statement, so it is closed here.
            ps.close();
            throw e;
        }
        return ps;
    }

    /** Runs an INSERT, UPDATE or DELETE and returns the number of rows it changed. */
    static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, args)) {
            // An ignored INSERT IGNORE / INSERT OR IGNORE changes nothing and gives 0.
            return ps.executeUpdate();
        }
    }

    /** Runs an INSERT into a table with an auto-increment key and returns the new id. */
    static long insert(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, args);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (!keys.next()) {
                    throw new SQLException("no generated id returned by: " + sql);
                }
                return keys.getLong(1);
            }
        }
    }

    private static void bind(PreparedStatement ps, Object[] args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            if (value == null) {
                // setObject(i, null) is not accepted by every driver. Every nullable column is
                // text, and a typed null binds the same way on SQLite and MariaDB.
                ps.setNull(i + 1, Types.VARCHAR);
            } else if (value instanceof UUID id) {
                // UUID columns hold the canonical string, which the stores read back with
                // UUID.fromString.
                ps.setString(i + 1, id.toString());
            } else {
                ps.setObject(i + 1, value);
            }
        }
    }
}
