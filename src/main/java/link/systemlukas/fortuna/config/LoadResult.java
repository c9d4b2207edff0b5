package link.systemlukas.fortuna.config;

import java.util.List;

/** A loaded part of the configuration together with the problems found while reading it. */
public record LoadResult<T>(T value, List<String> errors, List<String> warnings) {

    /** True when nothing blocks taking the value into use. */
    public boolean ok() {
        // Warnings never affect the outcome.
        return errors.isEmpty();
    }
}
