/*
 * Drives the lottery end to end with console lines: each test starts a server in its own temporary
 * folder, lets players join and get balances, buys tickets, draws, and then checks chat, menus,
 * balances or stored rows. Storage answers off the main thread, so checks go through helpers that
 * tick until the expected text appears instead of reading the output right after a command. Tests
 * that call start get the quick announcement; j27 and j28 call TestServer.start themselves and
 * keep the draw ceremony. Across the assertions the jackpot is 70% of the pool and each runner-up
 * gets 10%.
 */
package link.systemlukas.fortuna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The lottery jobs J21-J30, driven through the console as a user would. */
class LotteryTest {

    /**
     * A fresh folder per test, so every server starts with an empty database and a newly written
     * config.
     */
    @TempDir
    Path dir;

    /** Vault and PlaceholderAPI, the quick announcement instead of the ceremony unless a test wants it. */
    private TestServer start(Consumer<YamlConfiguration> cfg) {
        // The ceremony is switched off before the test's own edits run, so a test could still
        // switch it back on.
        return TestServer.start(dir, true, true, c -> {
            c.set("lottery.ceremony.enabled", false);
            cfg.accept(c);
        });
    }

    /**
     * Everything the named player has been sent so far, one message per line, so a contains check
     * can match any of them.
     */
    private static String got(TestServer t, String name) {
        return String.join("\n", t.server.received(name));
    }

    private static void waitFor(TestServer t, String name, String text) {
        // until gives up after the harness's wall-clock patience, and the assertion then names the
        // player and the missing text.
        assertTrue(t.until(() -> got(t, name).contains(text)), name + " never got: " + text);
    }

    /** Shows the open menu each tick until it holds the text (menus fill from storage). */
    private static String menuWith(TestServer t, String text) {
        // A one-element array, because the lambda cannot assign a local; it keeps the last menu
        // printed, even if the text never showed up.
        String[] menu = {""};
        t.until(() -> (menu[0] = t.run("menu Steve")).contains(text));
        return menu[0];
    }

    private static BigDecimal balance(TestServer t, String name) {
        // setScale(2) makes the scale match the "0.00" literals, since BigDecimal.equals compares
        // scale as well as value; it throws if more than two decimals would be cut off.
        return t.server.balance(name).setScale(2);
    }

    @Test
    void j21MenuShowsTheRoundAndItsButtonsWork() throws Exception {
        try (TestServer t = start(c -> {})) {
            t.run("join Steve");
            t.run("balance Steve 100000");
            String menu = t.run("cmd Steve lottery");
            for (String s : new String[] {"menu opened: ✦ Lottery", "Next draw in", "Pool: $0.00", "Round #1",
                    "Your tickets: 0/50", "Your chance: 0.0%", "Ticket price: $100.00", "Buy 5 ticket(s)",
                    "Buy 50 ticket(s)", "History", "Countdown bar: on", "Claim winnings"}) {
                assertTrue(menu.contains(s), s);
            }
            // Clicks only book; the once-a-second refresh shows the new state.
            t.run("click Steve 11");
            waitFor(t, "Steve", "Bought 1 ticket(s)");
            // 25 ticks is more than one second of ticks, so at least one menu refresh has run
            // since the purchase.
            t.ticks(25);
            String after = t.run("menu Steve");
            assertTrue(after.contains("Your tickets: 1/50") && after.contains("Pool: $100.00"), after);
            // The output shows 49 tickets bought, which fills the holding up to the 50-ticket
            // limit because one ticket is already held.
            t.run("click Steve 15");
            waitFor(t, "Steve", "Bought 49 ticket(s)");
            t.run("click Steve 24");
            assertTrue(t.run("menu Steve").contains("Countdown bar: off"));
            assertTrue(t.run("click Steve 20").contains("menu opened: ✦ Lottery history"));

            // A win drawn while offline is paid by the claim button, before the join's own claim.
            t.run("quit Steve");
            // With 50 tickets at $100.00 the pool is $5,000.00, and the offline winner is owed 70%
            // of it, $3,500.00.
            t.await("/lottery draw", "Steve won");
            t.run("join Steve");
            t.run("cmd Steve lottery");
            // Slot 26 is the claim button; the assertion below proves that the claim pays the win,
            // not the rejoin.
            t.run("click Steve 26");
            // Storage answers off the main thread: wait on the clock, but stay below the join's claim at 30 ticks.
            t.awaitSqlWithoutTicks(0, "SELECT COUNT(*) FROM fortuna_lottery_payouts WHERE claimed_at IS NULL");
            // At most 25 rounds of a 200 ms sleep plus one tick, which stays below the 30 ticks
            // after which the join makes its own claim.
            for (int i = 0; i < 25 && !got(t, "Steve").contains("You won"); i++) {
                Thread.sleep(200);
                t.server.tick();
            }
            assertTrue(got(t, "Steve").contains("You won $3,500.00"));
        }
    }

    @Test
    void j22BuyChargesBooksAndRefuses() throws Exception {
        try (TestServer t = start(c -> {
            c.set("lottery.house-cut-percent", 10);
            c.set("lottery.max-tickets-per-player", 5);
        })) {
            t.run("join Steve");
            t.run("balance Steve 1000");
            // A 10% house cut keeps $30.00 of the $300.00, which leaves $270.00 in the pool.
            t.await("cmd Steve lottery buy 3", "Bought 3 ticket(s) for $300.00");
            assertEquals(new BigDecimal("700.00"), balance(t, "Steve"));
            assertTrue(t.run("/lottery info").contains("Pool: $270.00"));

            t.run("balance Steve 100");
            // A balance of $100.00 cannot cover two tickets, and the refusal names the $200.00
            // they would cost.
            assertTrue(t.await("cmd Steve lottery buy 2", "cannot afford").contains("$200.00"));
            t.run("balance Steve 1000");
            // The player holds 3 of 5, so asking for 3 more is refused and the message gives the 2
            // that are still allowed.
            t.await("cmd Steve lottery buy 3", "you hold 3 of 5 and can buy 2 more");
            t.run("/lottery settime 0s");
            t.await("cmd Steve lottery buy 1", "Ticket sales for this round are closed");
            // Every buy after the balance was reset was refused, so nothing was charged and the
            // $1,000.00 stays whole.
            assertEquals(new BigDecimal("1000.00"), balance(t, "Steve"));
            assertTrue(t.run("/lottery info").contains("Tickets: 3 from 1 player(s)"));
        }
        // Without Vault money cannot be taken; an item lottery takes the ticket items instead.
        try (TestServer t = TestServer.start(dir.resolve("novault"), false, true, c -> {})) {
            t.run("join Steve");
            t.await("cmd Steve lottery buy 1", "No economy is installed");
            Path cfg = t.data.resolve("config.yml");
            // The config is edited on disk as text and only takes effect after the reload below.
            Files.writeString(cfg, Files.readString(cfg).replace("payment: MONEY", "payment: ITEM")
                    .replace("ticket-price: 100", "ticket-price: 2"));
            t.await("/crate reload", "Reloaded");
            t.run("give Steve diamond 5");
            t.await("cmd Steve lottery buy 2", "Bought 2 ticket(s) for 4x");
            // At 2 items per ticket, two tickets take 4 of the 5 diamonds and leave one.
            assertTrue(t.run("inv Steve").contains("DIAMOND x1"));
        }
    }

    @Test
    void j23InfoTellsTheRoundAndTheLastResult() {
        try (TestServer t = start(c -> c.set("lottery.house-cut-percent", 5))) {
            t.run("join Steve");
            t.run("balance Steve 1000");
            t.await("cmd Steve lottery buy 2", "Bought");
            // Two tickets, less a 5% cut, give a $190.00 pool, and the winner takes 70% of it,
            // $133.00.
            t.await("/lottery draw", "Steve won");
            t.await("cmd Steve lottery buy 1", "Bought");
            String info = t.run("cmd Steve lottery info");
            // The $57.00 left over from round 1 rolls over, and one $100.00 ticket adds $95.00
            // after the cut, which makes $152.00.
            for (String s : new String[] {"Lottery round #2", "Pool: $152.00", "Draw in: ",
                    "Tickets: 1 from 1 player(s), yours: 1/50", "Ticket: $100.00, house cut 5%",
                    "Last round #1: Steve won $133.00"}) {
                assertTrue(info.contains(s), s + " in " + info);
            }
        }
    }

    @Test
    void j24HistoryListsPastRoundsByPage() {
        try (TestServer t = start(c -> {})) {
            t.run("join Steve");
            t.run("join Alex");
            t.run("balance Steve 1000");
            t.run("balance Alex 1000");
            t.await("cmd Steve lottery buy 3", "Bought");
            t.await("cmd Alex lottery buy 1", "Bought");
            t.await("/lottery draw", "Runner-up");
            // Fourteen more rounds without tickets push round 1 onto page two.
            for (int i = 2; i <= 15; i++) t.await("/lottery draw", "Round #" + i + " had no winner");
            t.run("cmd Steve lottery history");
            String page1 = menuWith(t, "Round #15");
            // The closing quote tells round 1 apart from rounds 10 to 15, whose names also begin
            // with "Round #1".
            assertTrue(page1.contains("Round #15") && page1.contains("Round #2") && !page1.contains("Round #1\""), page1);
            // Slot 32 turns to the next history page.
            t.run("click Steve 32");
            String page2 = menuWith(t, "Round #1\"");
            for (String s : new String[] {"Round #1\"", "Date: 20", "Pool: $400.00", "Tickets: 4 from 2 player(s)",
                    "Jackpot: ", "won $280.00", "Runner-up: ", "won $40.00"}) {
                assertTrue(page2.contains(s), s + " in " + page2);
            }
        }
    }

    @Test
    void j25WinningsArePaidOnceOnJoinOrClaim() {
        try (TestServer t = start(c -> {})) {
            t.run("join Steve");
            t.run("join Alex");
            t.run("balance Steve 1000");
            t.run("balance Alex 1000");
            t.await("cmd Steve lottery buy 1", "Bought");
            t.await("cmd Alex lottery buy 1", "Bought");
            t.run("quit Alex");
            t.await("/lottery draw", "Runner-up");
            // Steve was online: paid after the announcement. Alex is paid on the next join.
            waitFor(t, "Steve", "You won");
            t.run("join Alex");
            waitFor(t, "Alex", "You won");
            t.await("cmd Alex lottery claim", "Checked your winnings");
            t.await("cmd Steve lottery claim", "Checked your winnings");
            t.ticks(60);
            // Pool 200: 140 for the jackpot, 20 for one runner-up, each paid once.
            assertEquals(new BigDecimal("1960.00"), balance(t, "Steve").add(balance(t, "Alex")));
            // Exactly one "You won" line per player shows that the explicit claim did not pay a
            // second time after the join or the announcement.
            assertEquals(1, t.server.received("Alex").stream().filter(l -> l.contains("You won")).count());
            assertEquals(1, t.server.received("Steve").stream().filter(l -> l.contains("You won")).count());
        }
    }

    @Test
    void j26BarIsHiddenPerPlayerAcrossRejoins() {
        try (TestServer t = start(c -> {})) {
            t.run("join Steve");
            waitFor(t, "Steve", "bossbar shown");
            t.await("cmd Steve lottery bar off", "Lottery countdown hidden");
            waitFor(t, "Steve", "bossbar hidden");
            t.run("quit Steve");
            t.run("join Steve");
            // The mark is taken after the rejoin, so only what happens from then on can show the
            // bar.
            int mark = t.mark();
            t.ticks(60);
            // Sixty ticks after the rejoin the bar has not come back, so hiding it outlasts the
            // quit.
            assertFalse(t.since(mark).contains("[Steve] bossbar shown"));
            t.await("cmd Steve lottery bar", "Lottery countdown shown");
            t.awaitOutput(mark, "[Steve] bossbar shown");
        }
    }

    @Test
    void j27ScheduledDrawCountsDownRevealsAndPays() {
        // Started directly, so the ceremony stays on, with a reveal delay of 5 ticks between its
        // steps.
        try (TestServer t = TestServer.start(dir, true, true, c -> {
            c.set("lottery.schedule.every", "10s");
            c.set("lottery.ceremony.reveal-delay-ticks", 5);
        })) {
            t.run("join Steve");
            t.run("balance Steve 1000");
            // Round 1 falls on the next 10-second mark: without a ticket holder nobody wins.
            waitFor(t, "Steve", "Round #1 had no winner. The pool of $0.00 rolls over.");
            // Round 2's countdown may start while storage books the tickets.
            int mark = t.mark();
            t.await("cmd Steve lottery buy 2", "Bought");
            // Round 2 is drawn 10 seconds later; the countdown runs on the clock.
            waitFor(t, "Steve", "Round #2: pool");
            // Round 3 falls due during round 2's reveal: it is drawn once that reveal is over.
            t.run("/lottery settime 0s");
            waitFor(t, "Steve", "Round #3 had no winner");
            String out = t.since(mark);
            // The winner is paid before round 3 is announced, so the draw that fell due waited
            // until round 2's reveal was over.
            assertTrue(out.indexOf("You won $140.00") < out.indexOf("Round #3:"), out);
            for (String s : new String[] {"[Steve] bossbar changed: Lottery draw in", "The lottery is drawn in",
                    "[Steve] title: 1 | Lottery draw", "Round #2: pool $200.00, 2 tickets, 1 player(s)",
                    "[Steve] actionbar: Drawing...", "Steve won $140.00 (Jackpot, round #2)",
                    "Next draw in", "pool $60.00"}) {
                assertTrue(out.contains(s), s);
            }
            // The last countdown title appears before the winner is named.
            assertTrue(out.indexOf("title: 1 |") < out.indexOf("Steve won"));
            // 1000 - 200 for the tickets + 140 for the jackpot = 940; the other $60.00 of the
            // $200.00 pool rolls over.
            assertEquals(new BigDecimal("940.00"), balance(t, "Steve"));
            // Rounds 1 to 3 have all been drawn.
            assertTrue(t.run("/lottery info").contains("Lottery round #4"));
        }
    }

    @Test
    void j28DrawNowIsAdminOnlyBusyWhileRunningAndNeedsEnoughPlayers() {
        // Two participants are required, but only one player buys, so the draw has to end without
        // a winner.
        try (TestServer t = TestServer.start(dir, true, true, c -> c.set("lottery.min-participants", 2))) {
            t.run("join Steve");
            t.run("balance Steve 1000");
            t.await("cmd Steve lottery buy 1", "Bought");
            t.await("cmd Steve lottery draw", "You do not have permission");
            assertTrue(t.run("/lottery draw").contains("Drawing the lottery now"));
            // Its reveal still runs.
            waitFor(t, "Steve", "Round #1: pool $100.00");
            // A second draw during the running reveal is refused.
            assertTrue(t.run("/lottery draw").contains("No draw possible now"));
            // One ticket holder of two needed: nobody wins and the pool rolls over.
            waitFor(t, "Steve", "Round #1 had no winner. The pool of $100.00 rolls over.");
            assertTrue(t.run("/lottery info").contains("Pool: $100.00"));
        }
    }

    @Test
    void j29SetTimeMovesTheDraw() {
        try (TestServer t = start(c -> {})) {
            t.run("join Steve");
            assertTrue(t.run("/lottery settime 1h").contains("Next draw in 1h"));
            // The info line is read a moment after the draw was set, so it shows less than the
            // full hour.
            assertTrue(t.run("/lottery info").contains("Draw in: 59m"));
            assertTrue(t.run("/lottery settime soon").contains("Usage: /lottery settime <30s|10m|1h>"));
            assertTrue(t.run("/lottery settime 1s").contains("Next draw in 1s"));
            waitFor(t, "Steve", "Round #1 had no winner");
        }
    }

    @Test
    void j30AddPoolGrowsThePoolAndIsAudited() {
        try (TestServer t = start(c -> {})) {
            assertTrue(t.run("/lottery addpool 250").contains("Added $250.00 to the pool"));
            // The pool is read back from the store after the update.
            assertTrue(t.until(() -> t.run("/lottery info").contains("Pool: $250.00")));
            // The audit line lists who acted, the entry type, 1 and the amount added.
            assertTrue(t.await("/crate audit 5", "LOTTERY_POOL").contains("CONSOLE LOTTERY_POOL 1 250"));
            // A negative amount and a non-number both get the usage text.
            assertTrue(t.run("/lottery addpool -5").contains("Usage: /lottery addpool <amount>"));
            assertTrue(t.run("/lottery addpool lots").contains("Usage: /lottery addpool <amount>"));
        }
    }
}
