package link.systemlukas.fortuna.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Connection pool plus a fixed-size executor of daemon threads. Blocking work is
 * run on the executor and handed back as a future.
 */
public final class Database implements AutoCloseable {

    private final HikariDataSource pool;
    private final ExecutorService executor;
    private final Dialect dialect;
    private final String prefix;

    private Database(HikariDataSource pool, ExecutorService executor, Dialect dialect, String prefix) {
        this.pool = pool;
        this.executor = executor;
        this.dialect = dialect;
        this.prefix = prefix;
    }

    public static Database open(HikariConfig config, Dialect dialect, String prefix,
                                int threads, Logger log) throws SQLException {
        HikariDataSource pool = new HikariDataSource(config);
        // Migrations run before the executor exists. On failure the pool is closed so it does not
        // stay open, and the error is rethrown.
        try (var c = pool.getConnection()) {
            int version = new Migrations(dialect, prefix, log).migrate(c);
            log.info("Storage ready (" + dialect.name().toLowerCase() + ", schema v" + version + ")");
        } catch (SQLException | RuntimeException e) {
            pool.close();
            throw e;
        }
        AtomicInteger n = new AtomicInteger();
        ThreadFactory tf = r -> {
            Thread t = new Thread(r, "Fortuna-IO-" + n.incrementAndGet());
            // Daemon threads do not keep the JVM alive at shutdown.
            t.setDaemon(true);
            return t;
        };
        // threads must be at least 1, or newFixedThreadPool throws IllegalArgumentException.
        return new Database(pool, Executors.newFixedThreadPool(threads, tf), dialect, prefix);
    }

    public Dialect dialect() { return dialect; }

    /** Prefixed table name. */
    public String t(String table) { return prefix + table; }

    /** Runs blocking code on the executor. */
    public <T> CompletableFuture<T> async(SqlTask<T> task) {
        // A failure reaches callers as an exceptional future, with StorageException for SQL
        // errors.
        return CompletableFuture.supplyAsync(() -> sync(task), executor);
    }

    /**
     * Runs a multi-statement unit atomically on the I/O thread: commits on success,
     * rolls back on failure, and restores auto-commit before the connection goes
     * back to the pool.
     */
    public <T> CompletableFuture<T> transaction(SqlTask<T> task) {
        return async(c -> {
            // The whole unit runs on the single connection that sync borrows for the lambda.
            c.setAutoCommit(false);
            try {
                T result = task.run(c);
                c.commit();
                return result;
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            } finally {
                // Runs before sync's try-with-resources returns the connection to the pool.
                // Without it, the next borrower would inherit manual commit.
                c.setAutoCommit(true);
            }
        });
    }

    /** Borrows a connection and runs the task on the calling thread. */
    public <T> T sync(SqlTask<T> task) {
        try (var c = pool.getConnection()) {
            return task.run(c);
        } catch (SQLException e) {
            // SQLException becomes an unchecked StorageException. RuntimeExceptions pass through
            // unchanged.
            throw new StorageException("Database error: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        // Queued work gets up to 5 seconds before interruption. The pool closes last, so running
        // tasks can still borrow connections.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) executor.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.close();
    }

    @FunctionalInterface
    public interface SqlTask<T> {
        T run(Connection connection) throws SQLException;
    }
}
