package link.systemlukas.fortuna.storage;

/** SQL differences between the supported backends. */
public enum Dialect {
    /**
     * SQLite gets no row-lock suffix.
     */
    SQLITE("INSERT OR IGNORE INTO", "INTEGER PRIMARY KEY AUTOINCREMENT", "TEXT", "TEXT", ""),
    MYSQL("INSERT IGNORE INTO", "BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY", "CHAR(36)", "VARCHAR(16)", " FOR UPDATE");

    /**
     * Used as a statement prefix, followed by a space and the table name.
     */
    final String insertIgnore;
    /** DDL fragment for an auto-incrementing primary key. */
    final String autoIncrementKey;
    /**
     * CHAR(36) matches the length of a canonical UUID string.
     */
    final String uuidType;
    final String nameType;
    /** Row-lock suffix for SELECT statements; empty where unsupported. */
    final String forUpdate;

    Dialect(String insertIgnore, String autoIncrementKey, String uuidType, String nameType, String forUpdate) {
        this.insertIgnore = insertIgnore;
        this.autoIncrementKey = autoIncrementKey;
        this.uuidType = uuidType;
        this.nameType = nameType;
        this.forUpdate = forUpdate;
    }
}
