/*
 * Computes the next drawing instant from a given instant. Interval aligns drawings to whole
 * multiples of its step counted from the epoch. Daily checks its sorted local times on the current
 * day and the following days in its zone.
 */
package link.systemlukas.fortuna.logic;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

/** When a drawing is due; pure arithmetic, testable without a server clock. */
public sealed interface LotterySchedule {

    /** The next drawing strictly after {@code after}. */
    Instant next(Instant after);

    record Interval(Duration every) implements LotterySchedule {
        public Interval {
            if (every.getSeconds() < 10) {
                throw new IllegalArgumentException("interval must be at least 10 seconds");
            }
        }

        @Override
        public Instant next(Instant after) {
            long step = every.getSeconds();
            // Step 60 and after at second 125: floorDiv gives 2, plus 1 is 3, so the result is
            // 180. Exactly 120 gives 180 too, which keeps the result strictly after the input.
            long next = (Math.floorDiv(after.getEpochSecond(), step) + 1) * step;
            return Instant.ofEpochSecond(next);
        }
    }

    record Daily(List<LocalTime> times, ZoneId zone) implements LotterySchedule {
        public Daily {
            if (times.isEmpty()) {
                throw new IllegalArgumentException("at least one draw time is needed");
            }
            // Sorted times make the first candidate found the earliest one on that day.
            times = times.stream().sorted().toList();
        }

        @Override
        public Instant next(Instant after) {
            ZonedDateTime now = after.atZone(zone);
            LocalDate day = now.toLocalDate();
            // Today still open → today; otherwise the first slot of the next day.
            for (int offset = 0; offset < 3; offset++) {
                for (LocalTime t : times) {
                    ZonedDateTime candidate = ZonedDateTime.of(day.plusDays(offset), t, zone);
                    if (candidate.toInstant().isAfter(after)) {
                        return candidate.toInstant();
                    }
                }
            }
            throw new IllegalStateException("no draw time found");
        }
    }
}
