package link.systemlukas.fortuna.util;

import java.time.Duration;

/** Short, human readable durations in the form {@link Durations#parse} reads, e.g. {@code 1h 5m}. */
public final class TimeFormat {

    private static final long[] UNIT_SECONDS = {86_400, 3_600, 60, 1};
    private static final String[] UNIT_NAMES = {"d", "h", "m", "s"};

    private TimeFormat() {}

    /**
     * The two largest non-zero units, such as {@code 2d 3h}, {@code 1h 5m} or {@code 45s}.
     * Smaller units are cut off, not rounded. A negative duration, as a countdown gives once its
     * time has passed, reads as {@code 0s}.
     */
    public static String compact(Duration duration) {
        long left = duration.isNegative() ? 0 : duration.getSeconds();
        StringBuilder out = new StringBuilder();
        int parts = 0;
        for (int i = 0; i < UNIT_SECONDS.length && parts < 2; i++) {
            long n = left / UNIT_SECONDS[i];
            left %= UNIT_SECONDS[i];
            if (n == 0) continue;
            if (parts++ > 0) out.append(' ');
            out.append(n).append(UNIT_NAMES[i]);
        }
        // Under one second nothing was written.
        return parts == 0 ? "0s" : out.toString();
    }
}
