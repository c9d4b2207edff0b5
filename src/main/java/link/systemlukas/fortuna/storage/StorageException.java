package link.systemlukas.fortuna.storage;

/** Unchecked wrapper for failed database work. */
public class StorageException extends RuntimeException {
    /**
     * Keeps the cause so the original SQL failure stays in stack traces.
     */
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
