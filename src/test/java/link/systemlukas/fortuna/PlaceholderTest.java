/*
 * Checks what the %fortuna_...% placeholders resolve to through PlaceholderAPI, using the
 * console's papi verb. The first test builds up keys, opens and a lottery round and then reads the
 * matching values, before and after a draw. The second covers unknown names, a disabled lottery
 * and a server started without PlaceholderAPI, in which case the placeholders stay as typed.
 */
package link.systemlukas.fortuna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.clip.placeholderapi.PlaceholderAPI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J31: the %fortuna_...% placeholders through the stand-in PlaceholderAPI. */
class PlaceholderTest {

    @TempDir Path dir;

    /** What the console's papi verb prints for the text. */
    private static String papi(TestServer t, String text) {
        String out = t.run("papi Steve " + text);
        // 10 is the length of "Resolved: ", so only the resolved text is returned.
        return out.substring(out.indexOf("Resolved: ") + 10).strip();
    }

    @Test
    void expansionAnswersKeysOpensPityAndLottery() {
        try (TestServer t = TestServer.start(dir, true, true, c -> c.set("lottery.ceremony.enabled", false))) {
            t.run("join Steve");
            t.run("op Steve");
            t.run("balance Steve 1000");
            t.await("/crate give Steve mystic 2 virtual", "Gave");
            t.await("/crate give Steve daily 3 virtual", "Gave");
            t.await("cmd Steve crate open daily", "You won");
            // Keys: 2 mystic plus 2 daily left of the 3 after one open make 4; only one open in
            // total, daily pity shows "-", and mystic has 0 misses.
            assertEquals("2 4 1 0 1 - 0", papi(t, "%fortuna_keys_mystic% %fortuna_keys_total% "
                    + "%fortuna_opens_daily% %fortuna_opens_mystic% %fortuna_opens_total% "
                    + "%fortuna_pity_daily% %fortuna_pity_misses_mystic%"));
            assertEquals("25", papi(t, "%fortuna_pity_mystic%"));

            t.await("cmd Steve lottery buy 3", "Bought");
            // $300.00 from three $100.00 tickets; the last-winner values are "-" because no round
            // has been drawn yet.
            assertEquals("$300.00 $100.00 3 3 1 1 - -", papi(t, "%fortuna_lottery_pool% %fortuna_lottery_price% "
                    + "%fortuna_lottery_tickets% %fortuna_lottery_tickets_total% %fortuna_lottery_players% "
                    + "%fortuna_lottery_round% %fortuna_lottery_last_winner% %fortuna_lottery_last_amount%"));
            String[] time = papi(t, "%fortuna_lottery_countdown%|%fortuna_lottery_seconds%").split("\\|");
            // The countdown is formatted like "5m" or "1h 20m", and the seconds value is never
            // negative.
            assertTrue(time[0].matches("\\d+[hms]( \\d+[ms])?") && Long.parseLong(time[1]) >= 0, String.join("|", time));

            t.await("/lottery draw", "round #1");
            // The winner takes 70% of the $300.00, which is 210; round 2 is now open with no
            // tickets.
            assertEquals("Steve 210 2 0", papi(t, "%fortuna_lottery_last_winner% %fortuna_lottery_last_amount% "
                    + "%fortuna_lottery_round% %fortuna_lottery_tickets%"));
        }
        // Unregistered on disable: the placeholder stays as typed.
        assertEquals("%fortuna_keys_total%", PlaceholderAPI.setPlaceholders(null, "%fortuna_keys_total%"));
    }

    @Test
    void unknownStaysAsTypedLotteryOffGivesDashAndNoPlaceholderApiRegistersNothing() {
        try (TestServer t = TestServer.start(dir, true, true, c -> c.set("lottery.enabled", false))) {
            t.run("join Steve");
            // Unknown names and names not in the fortuna namespace stay as typed, while lottery
            // placeholders give "-" when the lottery is off.
            assertEquals("%fortuna_nope% %fortuna_keys% %other_x% - -",
                    papi(t, "%fortuna_nope% %fortuna_keys% %other_x% %fortuna_lottery_pool% %fortuna_lottery_round%"));
        }
        // Started without PlaceholderAPI, in a separate subfolder, so no expansion is registered
        // but the plug-in still enables.
        try (TestServer t = TestServer.start(dir.resolve("nopapi"), true, false, c -> {})) {
            assertTrue(t.since(0).contains("Enabled: 3 crate(s)"), t.since(0));
            assertFalse(t.since(0).contains("PlaceholderAPI expansion registered"));
            assertEquals("%fortuna_keys_total%", PlaceholderAPI.setPlaceholders(null, "%fortuna_keys_total%"));
        }
    }
}
