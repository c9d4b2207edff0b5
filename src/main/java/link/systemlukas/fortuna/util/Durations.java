/*
 * Converts compact text such as "1h 30m" into a Duration by summing each number-unit pair it
 * finds, rejecting input with no pair or with non-blank text around the pairs.
 */
package link.systemlukas.fortuna.util;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses short durations such as {@code 90s}, {@code 15m}, {@code 6h} or {@code 1d}. */
public final class Durations {

    private static final Pattern PART = Pattern.compile("(\\d+)\\s*([smhd])");

    private Durations() {}

    /** Throws {@link IllegalArgumentException} when {@code text} is not a recognizable duration. */
    public static Duration parse(String text) {
        String input = text.trim().toLowerCase();
        Matcher matcher = PART.matcher(input);
        Duration result = Duration.ZERO;
        int consumed = 0;
        while (matcher.find()) {
            // Text skipped since the previous match must be blank, so "1hx2m" is rejected.
            if (!input.substring(consumed, matcher.start()).isBlank()) {
                throw new IllegalArgumentException("not a duration: " + text);
            }
            // Too many digits make parseLong throw NumberFormatException, itself an
            // IllegalArgumentException.
            long amount = Long.parseLong(matcher.group(1));
            Duration part = switch (matcher.group(2)) {
                case "s" -> Duration.ofSeconds(amount);
                case "m" -> Duration.ofMinutes(amount);
                case "h" -> Duration.ofHours(amount);
                // The pattern allows only s, m, h or d, so default means days.
                default -> Duration.ofDays(amount);
            };
            result = result.plus(part);
            consumed = matcher.end();
        }
        // consumed stays 0 when nothing matched, which rejects empty or unitless input such as
        // "90".
        if (consumed == 0 || !input.substring(consumed).isBlank()) {
            throw new IllegalArgumentException("not a duration: " + text + " (use e.g. 30s, 15m, 6h, 1d)");
        }
        return result;
    }
}
