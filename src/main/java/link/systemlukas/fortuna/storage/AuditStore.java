/*
 * Writes rows to the prefixed audit_log table and reads the newest ones back. The static write
 * runs on a connection the caller already holds, so other stores can record an audit row inside
 * their own transaction, while log borrows a connection of its own through the executor. Long text
 * fields are cut to fixed lengths before insertion.
 */
package link.systemlukas.fortuna.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Log of audited actions. */
public final class AuditStore {

    private final Database db;

    public record Entry(long id, long at, String actor, String action, String target, String detail) {}

    public AuditStore(Database db) { this.db = db; }

    /** Audit inside an existing transaction so it commits/rolls back with the change. */
    static void write(Database db, Connection c, String actor, String action,
                      String target, String detail) throws SQLException {
        // Timestamp is epoch milliseconds; actor, action, target and detail are cut to 40, 32, 64
        // and 255 characters.
        Sql.update(c, "INSERT INTO " + db.t("audit_log") + " (at, actor, action, target, detail) VALUES (?, ?, ?, ?, ?)",
                System.currentTimeMillis(), cut(actor, 40), cut(action, 32), cut(target, 64), cut(detail, 255));
    }

    private static String cut(String s, int max) {
        // null passes through unchanged; a 70-character target with max 64 keeps its first 64
        // characters.
        return s == null ? null : s.length() > max ? s.substring(0, max) : s;
    }

    public CompletableFuture<Void> log(String actor, String action, String target, String detail) {
        // Runs through db.async in auto-commit mode, so the row stands alone rather than joining
        // another change.
        return db.async(c -> {
            write(db, c, actor, action, target, detail);
            return null;
        });
    }

    /** @param filters match by actor or target (case-insensitive); empty = everything */
    public CompletableFuture<List<Entry>> recent(int limit, List<String> filters) {
        return db.async(c -> {
            StringBuilder sql = new StringBuilder(
                    "SELECT id, at, actor, action, target, detail FROM " + db.t("audit_log"));
            List<Object> args = new ArrayList<>();
            if (filters != null && !filters.isEmpty()) {
                sql.append(" WHERE ");
                for (int i = 0; i < filters.size(); i++) {
                    // Each filter contributes two placeholders, one for target and one for actor,
                    // which is why it is added to args twice; filters ["a","b"] give four OR'd
                    // comparisons.
                    sql.append(i == 0 ? "" : " OR ").append("LOWER(target) = LOWER(?) OR LOWER(actor) = LOWER(?)");
                    args.add(filters.get(i));
                    args.add(filters.get(i));
                }
            }
            // Newest first by id; the limit is appended last so it binds to the final placeholder.
            sql.append(" ORDER BY id DESC LIMIT ?");
            args.add(limit);
            try (PreparedStatement ps = Sql.prepare(c, sql.toString(), args.toArray());
                 ResultSet rs = ps.executeQuery()) {
                List<Entry> out = new ArrayList<>();
                while (rs.next()) {
                    out.add(new Entry(rs.getLong(1), rs.getLong(2), rs.getString(3),
                            rs.getString(4), rs.getString(5), rs.getString(6)));
                }
                return out;
            }
        });
    }
}
