package link.systemlukas.fortuna.crate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;

import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.config.CrateLoader;
import link.systemlukas.fortuna.util.Sched;

/**
 * Holds loaded crates and saves edits back to crates.yml.
 *
 * Each edit is written in the background; {@link #saveNow()} flushes pending changes synchronously.
 */
public final class CrateRegistry {

    /**
     * Prepended to every save, so anything written above the crates is replaced.
     */
    private static final String HEADER = """
            # Fortuna crates. This file is rewritten when you edit a crate in game (/crate edit), so comments are lost
            # then. See the README for every option. Odds are always shown to players: weight / total weight.
            """;

    private final Path file;
    private final Logger log;
    private final Sched sched;
    /**
     * An unmodifiable map that is replaced whole. Readers get a complete map without locking.
     */
    private volatile Map<String, Crate> crates = Map.of();
    private final Object saveLock = new Object();
    private volatile boolean dirty;

    public CrateRegistry(Path file, Logger log, Sched sched) {
        this.file = file;
        this.log = log;
        this.sched = sched;
    }

    public void replaceAll(Map<String, Crate> all) {
        // LinkedHashMap keeps the given order, so the file is written in the same order.
        this.crates = Collections.unmodifiableMap(new LinkedHashMap<>(all));
    }

    public Crate get(String id) {
        // Null id gives null. The id is lower-cased before the lookup.
        return id == null ? null : crates.get(id.toLowerCase());
    }

    public Collection<Crate> all() {
        return crates.values();
    }

    /** Replace one crate (fluent edits) and persist the whole file. Returns the updated crate. */
    public synchronized Crate update(String id, UnaryOperator<Crate> edit) {
        // The id is used as given. A missing crate returns null and nothing is saved.
        Crate old = crates.get(id);
        if (old == null) return null;
        Crate updated = edit.apply(old);
        Map<String, Crate> copy = new LinkedHashMap<>(crates);
        copy.put(id, updated);
        // Copy-on-write: readers holding the old map never see a half-applied edit.
        crates = Collections.unmodifiableMap(copy);
        dirty = true;
        saveAsync();
        return updated;
    }

    /** Schedule a background save of the current state. */
    private void saveAsync() {
        // The state is read under the save lock when the task runs: the async pool may run two
        // saves out of order, and the one that writes last must write the newest state.
        sched.async(() -> { synchronized (saveLock) { save(new LinkedHashMap<>(crates)); } });
    }

    /** Write to a sibling temp file and atomic-move so reloads never see a truncated file. */
    public void save(Map<String, Crate> snapshot) {
        // Serializes writers so two saves never share the temp file at once.
        synchronized (saveLock) {
            try {
                // For crates.yml this is crates.yml.tmp in the same directory.
                Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
                Files.writeString(tmp, HEADER + CrateLoader.write(snapshot), StandardCharsets.UTF_8);
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                // Under update's lock: an edit that landed after the snapshot stays pending for saveNow.
                synchronized (this) { if (snapshot.equals(crates)) dirty = false; }
            } catch (IOException e) {
                // On failure, dirty stays true so saveNow writes again.
                log.severe("Could not save crates.yml: " + e.getMessage());
            }
        }
    }

    /** Flush pending changes now. */
    public void saveNow() {
        // Runs on the caller's thread. It does nothing when no edit is pending.
        if (dirty) save(new LinkedHashMap<>(crates));
    }
}
