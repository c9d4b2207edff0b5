/*
 * Builds a HikariCP configuration for the chosen backend and hands it to Database.open with the
 * matching Dialect, the table prefix and one further integer. The SQLite branch creates the data
 * folder, points the driver at a file and keeps one pooled connection. The MariaDB branch builds a
 * URL from host, port, database and the SSL choice, then sizes the pool from the settings.
 */
package link.systemlukas.fortuna.storage;

import com.zaxxer.hikari.HikariConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.logging.Logger;

import link.systemlukas.fortuna.config.Settings;

/**
 * Builds the {@link Database} for the configured backend.
 */
public final class StorageFactory {

    /**
     * Never instantiated; create is the entry point.
     */
    private StorageFactory() {
    }

    /** Build the database; throws when the storage cannot be set up. */
    public static Database create(Settings.Storage storage, Path dataFolder, Logger log) throws SQLException {
        HikariConfig hc = new HikariConfig();
        hc.setPoolName("Fortuna");
        // Hikari tries for up to 10 seconds to get an initial connection and fails the build if it
        // cannot.
        hc.setInitializationFailTimeout(10_000);

        if (storage.type() == Settings.Storage.Type.SQLITE) {
            try {
                // An IOException is rethrown as SQLException, so callers handle one checked type.
                Files.createDirectories(dataFolder);
            } catch (IOException e) {
                throw new SQLException("cannot create " + dataFolder + ": " + e.getMessage(), e);
            }
            hc.setDriverClassName("org.sqlite.JDBC");
            hc.setJdbcUrl("jdbc:sqlite:" + storage.sqlitePath(dataFolder).toAbsolutePath());
            // SQLite takes a single writer; one pooled connection avoids lock races.
            hc.setMaximumPoolSize(1);
            // WAL journal mode and a 5000 ms busy timeout are passed to the driver as data-source
            // properties.
            hc.addDataSourceProperty("journal_mode", "WAL");
            hc.addDataSourceProperty("busy_timeout", "5000");
            return Database.open(hc, Dialect.SQLITE, storage.tablePrefix(), 1, log);
        }

        hc.setDriverClassName("org.mariadb.jdbc.Driver");
        // useSsl selects sslMode=verify-ca; otherwise SSL is disabled.
        hc.setJdbcUrl("jdbc:mariadb://" + storage.host() + ":" + storage.port() + "/" + storage.database()
                + "?useUnicode=true&characterEncoding=utf8&" + (storage.useSsl() ? "sslMode=verify-ca" : "sslMode=disable"));
        hc.setUsername(storage.username());
        hc.setPassword(storage.password());
        hc.setMaximumPoolSize(storage.poolSize());
        // With pool size 1 the minimum idle is 1; with any larger pool it is 2.
        hc.setMinimumIdle(Math.min(2, storage.poolSize()));
        hc.setConnectionTimeout(8_000);
        // The last integer is half the pool size but at least 2, so pool 10 gives 5 and pool 3
        // gives 2; SQLite passes 1.
        return Database.open(hc, Dialect.MYSQL, storage.tablePrefix(), Math.max(2, storage.poolSize() / 2), log);
    }
}
