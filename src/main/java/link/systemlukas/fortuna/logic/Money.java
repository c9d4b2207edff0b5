package link.systemlukas.fortuna.logic;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Fixed-point money helpers.
 *
 * <p>Amounts are kept as {@code BigDecimal} or as whole units of 10^-{@code SCALE}.
 */
public final class Money {

    public static final int SCALE = 4;

    private Money() {}

    /** Floors to {@code SCALE} and converts into ten-thousandths. */
    public static long toUnits(BigDecimal amount) {
        // Truncates toward zero, not toward negative infinity: 1.23456 → 12345 and -1.23456 →
        // -12345. Throws ArithmeticException if it exceeds a long.
        return amount.setScale(SCALE, RoundingMode.DOWN).movePointRight(SCALE).longValueExact();
    }

    public static BigDecimal fromUnits(long units) {
        // Example: 12345 → 1.2345.
        return BigDecimal.valueOf(units, SCALE);
    }

    public static BigDecimal floor(BigDecimal value, int scale) {
        return value.setScale(scale, RoundingMode.DOWN);
    }
}
