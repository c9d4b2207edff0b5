/*
 * Stores crate placements, a crate id at world block coordinates, in the prefixed locations table.
 * loadAll reads every row on the calling thread through db.sync, while add and remove run as
 * transactions that write their audit row only when a row actually changed.
 */
package link.systemlukas.fortuna.storage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class LocationStore {

    private final Database db;

    public record Placement(long id, String crate, String world, int x, int y, int z) {}

    public LocationStore(Database db) { this.db = db; }

    /** Loads all placements synchronously on the calling thread. */
    public List<Placement> loadAll() {
        return db.sync(c -> {
            List<Placement> out = new ArrayList<>();
            try (PreparedStatement ps = Sql.prepare(c,
                    "SELECT id, crate, world, x, y, z FROM " + db.t("locations"));
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(new Placement(rs.getLong(1), rs.getString(2), rs.getString(3),
                            rs.getInt(4), rs.getInt(5), rs.getInt(6)));
                }
            }
            return out;
        });
    }

    /** Inserts a placement, returning it with its generated id, or with id -1 if nothing was inserted. */
    public CompletableFuture<Placement> add(String crate, String world, int x, int y, int z, String actor) {
        return db.transaction(c -> {
            // Uses the dialect's insert-ignore form; n is 0 when the insert was ignored, and the
            // method then returns id -1 without auditing.
            int n = Sql.update(c, db.dialect().insertIgnore + " " + db.t("locations")
                    + " (crate, world, x, y, z) VALUES (?, ?, ?, ?, ?)", crate, world, x, y, z);
            if (n == 0) return new Placement(-1, crate, world, x, y, z);
            long id;
            // The generated id is read back by world and coordinates inside the same transaction
            // instead of through a generated-keys API.
            try (PreparedStatement ps = Sql.prepare(c, "SELECT id FROM " + db.t("locations")
                    + " WHERE world = ? AND x = ? AND y = ? AND z = ?", world, x, y, z);
                 ResultSet rs = ps.executeQuery()) {
                rs.next();
                id = rs.getLong(1);
            }
            AuditStore.write(db, c, actor, "CRATE_PLACE", crate, world + " " + x + " " + y + " " + z);
            return new Placement(id, crate, world, x, y, z);
        });
    }

    public CompletableFuture<Boolean> remove(long id, String actor) {
        return db.transaction(c -> {
            // Only an existing id deletes a row, so the audit entry and the true result happen
            // together.
            int n = Sql.update(c, "DELETE FROM " + db.t("locations") + " WHERE id = ?", id);
            if (n > 0) AuditStore.write(db, c, actor, "CRATE_REMOVE", String.valueOf(id), null);
            return n > 0;
        });
    }
}
