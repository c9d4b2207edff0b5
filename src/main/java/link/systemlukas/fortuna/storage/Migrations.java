/*
 * Brings the database schema up to the newest version by applying numbered steps whose DDL is
 * built from a Dialect and a table-name prefix. migrate first makes sure the schema_version table
 * exists, reads its highest version and then runs each later step, in list order, in its own
 * transaction together with the row that records it. all() defines the steps, each a fixed list of
 * statements, and latest() reports the highest version they define.
 */
package link.systemlukas.fortuna.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.logging.Logger;

/** Versioned schema migrations, applied in order; never edit a shipped step. */
final class Migrations {

    /**
     * statements run in list order; a step counts as applied once its version row exists.
     */
    private record Migration(int version, String description, List<String> statements) {}

    private final Dialect dialect;
    /**
     * Prepended to every table and index name, so several installations can share one database.
     */
    private final String p;
    private final Logger log;

    Migrations(Dialect dialect, String prefix, Logger log) {
        this.dialect = dialect;
        this.p = prefix;
        this.log = log;
    }

    /**
     * The list is rebuilt on each call and must stay in ascending version order, since both
     * migrate and latest depend on it.
     */
    private List<Migration> all() {
        // Column types that differ between databases come from the dialect; id holds the dialect's
        // auto-increment key definition and includes no name.
        String uuid = dialect.uuidType;
        String id = dialect.autoIncrementKey;
        return List.of(
                new Migration(1, "players, keys, pity, opens, crate locations, audit log, cooldowns", List.of(
                        "CREATE TABLE " + p + "players (uuid " + uuid + " NOT NULL PRIMARY KEY,"
                                + " name " + dialect.nameType + " NOT NULL, last_seen BIGINT NOT NULL)",
                        "CREATE INDEX " + p + "idx_players_name ON " + p + "players (name)",

                        "CREATE TABLE " + p + "virtual_keys ("
                                + " uuid " + uuid + " NOT NULL,"
                                + " crate VARCHAR(24) NOT NULL,"
                                + " amount BIGINT NOT NULL DEFAULT 0,"
                                + " PRIMARY KEY (uuid, crate))",

                        "CREATE TABLE " + p + "physical_keys ("
                                + " key_id CHAR(36) NOT NULL PRIMARY KEY,"
                                + " crate VARCHAR(24) NOT NULL,"
                                + " issued_to " + uuid + " NULL,"
                                + " issued_by VARCHAR(40) NOT NULL,"
                                + " issued_at BIGINT NOT NULL,"
                                + " used_at BIGINT NULL,"
                                + " used_by " + uuid + " NULL,"
                                + " voided INTEGER NOT NULL DEFAULT 0)",

                        "CREATE TABLE " + p + "pity ("
                                + " uuid " + uuid + " NOT NULL,"
                                + " crate VARCHAR(24) NOT NULL,"
                                + " misses INTEGER NOT NULL DEFAULT 0,"
                                + " PRIMARY KEY (uuid, crate))",

                        "CREATE TABLE " + p + "opens ("
                                + " id " + id + ","
                                + " uuid " + uuid + " NOT NULL,"
                                + " crate VARCHAR(24) NOT NULL,"
                                + " reward_id VARCHAR(24) NOT NULL,"
                                + " rarity VARCHAR(24) NOT NULL,"
                                + " key_type VARCHAR(8) NOT NULL,"
                                + " key_ref VARCHAR(36) NULL,"
                                + " pity_triggered INTEGER NOT NULL,"
                                + " opened_at BIGINT NOT NULL,"
                                + " delivered_at BIGINT NULL)",
                        "CREATE INDEX " + p + "idx_opens_uuid ON " + p + "opens (uuid, crate)",

                        "CREATE TABLE " + p + "locations ("
                                + " id " + id + ","
                                + " crate VARCHAR(24) NOT NULL,"
                                + " world VARCHAR(64) NOT NULL,"
                                + " x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL)",
                        "CREATE UNIQUE INDEX " + p + "idx_locations_pos ON " + p + "locations (world, x, y, z)",

                        "CREATE TABLE " + p + "audit_log ("
                                + " id " + id + ","
                                + " at BIGINT NOT NULL,"
                                + " actor VARCHAR(40) NOT NULL,"
                                + " action VARCHAR(32) NOT NULL,"
                                + " target VARCHAR(64) NULL,"
                                + " detail VARCHAR(255) NULL)",

                        "CREATE TABLE " + p + "cooldowns ("
                                + " uuid " + uuid + " NOT NULL,"
                                + " name VARCHAR(32) NOT NULL,"
                                + " until_at BIGINT NOT NULL,"
                                + " PRIMARY KEY (uuid, name))")),

                new Migration(2, "lottery rounds, tickets, payouts, preferences", List.of(
                        "CREATE TABLE " + p + "lottery_rounds ("
                                + " id " + id + ","
                                + " status VARCHAR(10) NOT NULL,"
                                + " draw_at BIGINT NOT NULL,"
                                + " pool BIGINT NOT NULL,"
                                + " tickets_sold BIGINT NOT NULL DEFAULT 0,"
                                + " participants INTEGER NOT NULL DEFAULT 0,"
                                + " drawn_at BIGINT NULL)",

                        "CREATE TABLE " + p + "lottery_tickets ("
                                + " round_id BIGINT NOT NULL,"
                                + " uuid " + uuid + " NOT NULL,"
                                + " count INTEGER NOT NULL DEFAULT 0,"
                                + " PRIMARY KEY (round_id, uuid))",

                        "CREATE TABLE " + p + "lottery_payouts ("
                                + " id " + id + ","
                                + " round_id BIGINT NOT NULL,"
                                + " uuid " + uuid + " NOT NULL,"
                                + " tier INTEGER NOT NULL,"
                                + " tier_name VARCHAR(40) NOT NULL,"
                                + " amount BIGINT NOT NULL,"
                                + " created_at BIGINT NOT NULL,"
                                + " claimed_at BIGINT NULL)",
                        "CREATE INDEX " + p + "idx_payouts_uuid ON " + p + "lottery_payouts (uuid, claimed_at)",

                        "CREATE TABLE " + p + "prefs ("
                                + " uuid " + uuid + " NOT NULL PRIMARY KEY,"
                                + " lottery_bar INTEGER NOT NULL DEFAULT 1)")));
    }

    /** Create the version table and apply pending steps in order. */
    int migrate(Connection c) throws SQLException {
        // IF NOT EXISTS lets this run on every start, on a new or an existing database.
        try (Statement st = c.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + p + "schema_version ("
                    + " version INTEGER NOT NULL PRIMARY KEY,"
                    + " applied_at BIGINT NOT NULL)");
        }
        // On a new database the version table is empty, so the query reads 0 and every step is
        // applied.
        int current = currentVersion(c);
        // With current 1, step 1 is skipped and step 2 is applied, so the method returns 2.
        for (Migration m : all()) {
            if (m.version() <= current) continue;
            log.info("Applying storage migration " + m.version() + ": " + m.description());
            // The caller's auto-commit mode is saved here and restored in the finally block, so
            // the connection is handed back as it arrived.
            boolean auto = c.getAutoCommit();
            c.setAutoCommit(false);
            // The step's statements and its version row share one commit, so the version is
            // recorded only after every statement succeeded.
            try (Statement st = c.createStatement()) {
                for (String sql : m.statements()) st.execute(sql);
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO " + p + "schema_version (version, applied_at) VALUES (?, ?)")) {
                    ps.setInt(1, m.version());
                    ps.setLong(2, System.currentTimeMillis());
                    ps.executeUpdate();
                }
                c.commit();
                current = m.version();
            } catch (SQLException e) {
                // Only the failing step is rolled back; steps committed earlier stay, and the
                // exception stops the loop before any later step.
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(auto);
            }
        }
        // The version reached; with nothing pending this is the stored version unchanged.
        return current;
    }

    private int currentVersion(Connection c) throws SQLException {
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT MAX(version) FROM " + p + "schema_version")) {
            // MAX over an empty table gives SQL NULL, which getInt reads as 0.
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Relies on the last list entry holding the highest version.
     */
    int latest() { return all().get(all().size() - 1).version(); }
}
