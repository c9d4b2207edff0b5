package link.systemlukas.fortuna.util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Consistent number formatting for player-facing text. */
public final class Format {

    private Format() {}

    /** A percentage whose number of decimals grows as the value gets smaller. */
    public static String percent(double percent) {
        // Smaller values get more decimals so they don't round to zero. For example, 12.3 gives
        // "12.3", 0.05 gives "0.05" and 0.00123 gives "0.00123".
        String pattern = percent >= 10 ? "0.0#" : percent >= 1 ? "0.00" : percent >= 0.1 ? "0.0##" : "0.0####";
        // Locale.ROOT keeps "." as the decimal separator whatever the server locale is.
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(percent);
    }

    /** An amount without needless decimals, e.g. {@code 100} or {@code 12.5}. */
    public static String amount(BigDecimal amount) {
        BigDecimal stripped = amount.stripTrailingZeros();
        // Stripping turns 100 into 1E+2, with scale -2. Setting scale 0 brings it back to 100.
        if (stripped.scale() < 0) {
            stripped = stripped.setScale(0);
        }
        // Shows at most four decimals. For example, 12.50 strips to 12.5 and uses "#,##0.#".
        String pattern = stripped.scale() == 0
                ? "#,##0"
                : "#,##0." + "#".repeat(Math.min(4, stripped.scale()));
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(stripped);
    }

    /** Same as {@link #amount(BigDecimal)} for double values. */
    public static String amount(double amount) {
        // valueOf goes through Double.toString, so 0.1 stays 0.1 instead of its long binary
        // expansion.
        return amount(BigDecimal.valueOf(amount));
    }
}
