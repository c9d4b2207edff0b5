package link.systemlukas.fortuna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** J02-J11, J14-J17: the /crate commands and menus, from the console as a user types them, a test a job. */
class CrateCommandTest {

    /** Pit: INSTANT, nearly always a miss, pity after 5. Big: 30 rewards r01..r30 (weight = number). */
    private static String extraCrates() {
        StringBuilder b = new StringBuilder("""

                  pit:
                    name: Pit
                    animation: INSTANT
                    pity: {enabled: true, threshold: 5, min-rarity: legendary}
                    rewards:
                      dud: {rarity: common, weight: 1000000, xp: 1}
                      top: {rarity: legendary, weight: 0.0001, items: [{material: DIAMOND}]}
                  big:
                    name: Big
                    rewards:
                """);
        for (int i = 1; i <= 30; i++) {
            b.append(String.format("      r%02d: {rarity: common, weight: %d, xp: 1}%n", i, i));
        }
        return b.toString();
    }

    @TempDir Path dir;

    private TestServer start() throws Exception {
        Files.createDirectories(dir.resolve("plugins/Fortuna"));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("crates.yml")) {
            Files.writeString(dir.resolve("plugins/Fortuna/crates.yml"),
                    new String(in.readAllBytes(), StandardCharsets.UTF_8) + extraCrates());
        }
        TestServer t = TestServer.start(dir, true, true, c -> c.set("keys.open-cooldown-ms", 0));
        t.run("join Steve");
        t.run("join Admin");
        t.run("op Admin");
        return t;
    }

    /** The printed line of one menu slot (empty when the slot is empty). */
    private static String slot(String menu, int slot) {
        return menu.lines().filter(l -> l.startsWith("  " + slot + ": ")).findFirst().orElse("");
    }

    private static long count(String out, String part) {
        return out.lines().filter(l -> l.contains(part)).count();
    }

    @Test
    void j02HelpFollowsPermissions() throws Exception {
        try (TestServer t = start()) {
            // Five player lines for a player; an op and the console also get the nine admin lines.
            assertEquals(5, count(t.run("cmd Steve crate help"), "[Steve] chat: /crate "));
            assertEquals(14, count(t.run("cmd Admin crate"), "[Admin] chat: /crate "));
            assertTrue(t.run("/crate help").contains("[console] /crate resetpity <player> [crate]"));
            assertTrue(t.run("/crate nosuch").contains("Unknown"), t.since(0));
        }
    }

    @Test
    void j03ListShowsEachCrateWithOwnKeys() throws Exception {
        try (TestServer t = start()) {
            t.await("/crate give Steve mystic 3 virtual", "Gave 3");
            t.ticks(3);
            String out = t.run("cmd Steve crate list");
            assertTrue(out.contains("[Steve] chat: - Mystic Crate (mystic) 6 rewards, your keys: 3"), out);
            assertTrue(out.contains("- Big (big) 30 rewards, your keys: 0"), out);
            assertEquals(5, count(out, "your keys:"));
        }
    }

    @Test
    void j17TabCompletesWhatTheSenderMayUse() throws Exception {
        try (TestServer t = start()) {
            // Subcommands the sender may use, then crate ids, names, amounts, key types.
            Player steve = t.server.getOnline("Steve");
            var console = t.server.getConsoleSender();
            assertEquals(List.of("help", "list", "preview", "keys", "stats", "free"), t.server.tabComplete(steve, "crate "));
            assertEquals(15, t.server.tabComplete(console, "crate ").size());
            assertEquals(List.of("preview", "place"), t.server.tabComplete(console, "crates p"));
            assertEquals(List.of("Steve", "Admin"), t.server.tabComplete(console, "crate give "));
            assertEquals(List.of("mystic"), t.server.tabComplete(console, "crate give Steve MY"));
            assertEquals(List.of("1", "5", "10"), t.server.tabComplete(console, "crate give Steve mystic "));
            assertEquals(List.of("physical", "virtual"), t.server.tabComplete(console, "crate give Steve mystic 5 "));
            assertEquals(List.of("keep"), t.server.tabComplete(console, "crate place legend "));
            assertEquals(5, t.server.tabComplete(console, "crate resetpity Steve ").size());
            assertEquals(List.of(), t.server.tabComplete(console, "crate take Steve mystic "));
            assertEquals(List.of("buy", "info", "history", "claim", "bar"), t.server.tabComplete(steve, "lottery "));
            assertEquals(List.of("draw"), t.server.tabComplete(console, "lotto d"));
            assertEquals(List.of("1", "5", "10", "max"), t.server.tabComplete(steve, "lottery buy "));
        }
    }

    @Test
    void j04PreviewShowsOddsPityRarityStripAndPages() throws Exception {
        try (TestServer t = start()) {
            String menu = t.run("cmd Steve crate preview mystic");
            assertTrue(menu.contains("[Steve] menu opened: ◆ Mystic Crate (54 slots)"), menu);
            // Rarest first (legendary, lowest weight first), each with chance, contents and pity line.
            assertTrue(slot(menu, 10).contains("ELYTRA x1") && slot(menu, 10).contains("Chance: 3.00%"), menu);
            assertTrue(slot(menu, 11).contains("NAME_TAG"), menu);
            assertTrue(slot(menu, 15).contains("DIAMOND x3") && slot(menu, 15).contains("Contains: | - 3x Diamond"), menu);
            assertTrue(slot(menu, 13).contains("Guaranteed within 25 openings"), menu);
            assertFalse(slot(menu, 15).contains("Guaranteed"), menu);
            assertTrue(slot(menu, 26).contains("Pity guarantee"), menu);
            assertTrue(slot(menu, 47).contains("◆ Legendary\" | Chance: 8.00% | Rewards: 2"), menu);
            assertTrue(slot(menu, 50).contains("◆ Common\" | Chance: 0.0% | Rewards: 0"), menu);
            assertFalse(slot(menu, 10).contains("Weight"), menu);
            // Clicks move nothing; the console and an unknown crate are refused.
            assertTrue(t.run("click Steve 10").contains("(cancelled)"));
            assertTrue(t.run("click Steve 40 shift").contains("(cancelled)"));
            assertTrue(slot(t.run("menu Steve"), 10).contains("ELYTRA"));
            assertTrue(t.run("cmd Steve crate preview nosuch").contains("No crate named \"nosuch\""));
            assertTrue(t.run("/crate preview mystic").contains("Only players"));

            // Past 28 rewards: a second page through the arrow; an admin also sees weights and ids.
            menu = t.run("cmd Admin crate view big");
            assertTrue(slot(menu, 10).contains("id r01") && slot(menu, 43).contains("id r28"), menu);
            assertTrue(slot(menu, 52).contains("Next page (2/2)"), menu);
            t.run("click Admin 52");
            menu = t.run("menu Admin");
            assertTrue(slot(menu, 10).contains("id r29") && slot(menu, 11).contains("id r30"), menu);
            assertEquals("", slot(menu, 12));
            assertTrue(slot(menu, 46).contains("Previous page"), menu);

            // A left click on a placed crate and a hit on its hit box open the preview too.
            t.run("look Admin 0 63 2");
            t.await("cmd Admin crate place legend", "Placed");
            assertTrue(t.run("lclick Steve 0 64 2").contains("[Steve] menu opened: ◆ Legend Crate"));
            t.run("close Steve");
            assertTrue(t.run("hit Steve 0 64 2").contains("[Steve] menu opened: ◆ Legend Crate"));
        }
    }

    @Test
    void j08GiveVirtualAndPhysicalKeys() throws Exception {
        try (TestServer t = start()) {
            t.run("join Alex");
            t.run("quit Alex");
            // Physical keys (the default) carry the crate's key name and lore.
            assertTrue(t.await("/crate give Steve mystic 2", "Gave").contains("Gave 2 physical key(s) for Mystic Crate to Steve."));
            t.ticks(3);
            String inv = t.run("inv Steve");
            assertEquals(2, count(inv, "AMETHYST_SHARD x1 \"Mystic Key\" | Right-click a Mystic Crate to open it."), inv);
            t.await("/crate give Steve mystic 3 virtual", "Gave 3");
            t.ticks(3);
            assertTrue(t.server.received("Steve").contains("[Steve] chat: [Fortuna] You received 3 key(s) for Mystic Crate."));
            assertEquals(3, t.sql("SELECT amount FROM fortuna_virtual_keys WHERE crate = 'mystic'"));
            assertTrue(t.await("/crate give Alex legend 2 virtual", "Gave").contains("Gave 2 virtual key(s) for Legend Crate to Alex."));
            assertTrue(t.run("/crate give Alex legend 2 physical").contains("Physical keys need the player online"));
            assertTrue(t.await("/crate give Ghost legend 1 virtual", "Unknown").contains("Unknown player: Ghost."));
            assertTrue(t.run("/crate give Steve nosuch 1").contains("No crate named \"nosuch\""));
            assertTrue(t.run("/crate give Steve mystic 0").contains("That amount is not valid."));
            assertTrue(t.run("cmd Steve crate give Steve mystic 1").contains("You do not have permission"));
        }
    }

    @Test
    void j05KeysOwnFromTheCacheAnothersFromTheStore() throws Exception {
        try (TestServer t = start()) {
            t.await("/crate give Steve mystic 3 virtual", "Gave 3");
            t.run("join Alex");
            t.await("/crate give Alex legend 2 virtual", "Gave 2");
            t.run("quit Alex");
            assertTrue(t.await("cmd Steve crate keys", "Legend").contains("[Steve] chat: - Mystic Crate: 3"));
            String out = t.await("/crate keys Alex", "Legend");
            assertTrue(out.contains("[console] Keys of Alex") && out.contains("- Legend Crate: 2"), out);
            assertTrue(t.await("cmd Admin crate balance Steve", "Legend").contains("[Admin] chat: - Mystic Crate: 3"));
            assertTrue(t.run("cmd Steve crate keys Alex").contains("You do not have permission"));
            assertTrue(t.await("/crate keys Nobody", "Unknown").contains("Unknown player: Nobody."));
            assertTrue(t.run("/crate keys").contains("Only players"));
        }
    }

    @Test
    void j09TakeVirtualKeysFirstThenCarriedOnes() throws Exception {
        try (TestServer t = start()) {
            t.await("/crate give Steve mystic 2", "Gave 2");
            t.await("/crate give Steve mystic 3 virtual", "Gave 3");
            t.await("/crate give Admin legend 2 virtual", "Gave 2");
            t.run("quit Admin");
            t.ticks(3);
            assertTrue(t.await("/crate take Steve mystic 4", "Took").contains("Took 4 of 4 key(s) for Mystic Crate from Steve."));
            t.ticks(3);
            assertEquals(1, count(t.run("inv Steve"), "Mystic Key"));
            assertTrue(t.await("/crate take Steve mystic 5", "Took").contains("Took 1 of 5"));
            t.ticks(3);
            assertEquals(0, count(t.run("inv Steve"), "Mystic Key"));
            assertEquals(0, t.sql("SELECT amount FROM fortuna_virtual_keys WHERE crate = 'mystic'"));
            assertEquals(2, t.sql("SELECT COUNT(*) FROM fortuna_physical_keys WHERE voided = 1"));
            // Offline: the virtual balance alone.
            assertTrue(t.await("/crate take Admin legend 5", "Took").contains("Took 2 of 5"));
            assertTrue(t.await("/crate take Nobody legend 1", "Unknown").contains("Unknown player"));
            assertTrue(t.run("/crate take Steve").contains("Usage: /crate take"));
            // A store failure while voiding a carried key ends in the generic error, not in no answer.
            t.await("/crate give Steve mystic 1", "Gave 1");
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + t.data.resolve("fortuna.db"))) {
                c.createStatement().execute("CREATE TRIGGER no_void BEFORE UPDATE ON fortuna_physical_keys"
                        + " BEGIN SELECT RAISE(ABORT, 'disk failure'); END");
            }
            assertTrue(t.await("/crate take Steve mystic 1", "Something went wrong").contains("Something went wrong"));
        }
    }

    @Test
    void j07FreeKeyOncePerCooldownWhileEnabled() throws Exception {
        try (TestServer t = start()) {
            // The configured free key, then the time left within the cooldown.
            assertTrue(t.await("cmd Steve crate free", "[Steve] chat").contains("You claimed 1 free key(s) for Daily Crate."));
            assertTrue(t.await("cmd Steve crate free", "[Steve] chat").contains("Your next free key is ready in 5h 59m"));
            assertEquals(1, t.sql("SELECT amount FROM fortuna_virtual_keys WHERE crate = 'daily'"));
            assertTrue(t.run("/crate free").contains("Only players"));
            // Turned off in config.yml (after a reload) it is refused.
            var cfg = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(t.data.resolve("config.yml").toFile());
            cfg.set("keys.free.enabled", false);
            cfg.save(t.data.resolve("config.yml").toFile());
            t.run("/crate reload");
            assertTrue(t.run("cmd Steve crate free").contains("There are no free keys on this server."));
        }
    }

    /** Two openings of Pit by Admin, both misses. */
    private static void openPitTwice(TestServer t) {
        t.await("/crate give Admin pit 2 virtual", "Gave");
        t.ticks(3);
        assertTrue(t.await("cmd Admin crate open pit", "[Admin] chat").contains("You won 1 XP (◆ Common) from Pit."));
        t.await("cmd Admin crate open pit", "[Admin] chat: [Fortuna] You won");
    }

    @Test
    void j15AdminOpensWithAKeyAndNoBlock() throws Exception {
        try (TestServer t = start()) {
            assertTrue(t.run("cmd Admin crate open pit").contains("You need a key for Pit."));
            openPitTwice(t);
            assertEquals(0, t.sql("SELECT amount FROM fortuna_virtual_keys WHERE crate = 'pit'"));
            assertTrue(t.run("cmd Steve crate open pit").contains("You do not have permission"));
            assertTrue(t.run("cmd Admin crate open nosuch").contains("No crate named"));
        }
    }

    @Test
    void j06StatsShowOpensKeysPityAndRarities() throws Exception {
        try (TestServer t = start()) {
            openPitTwice(t);
            t.await("/crate give Steve daily 1 virtual", "Gave");
            String menu = t.await("cmd Admin crate stats", "Close");
            assertTrue(menu.contains("[Admin] menu opened: ◆ Stats Admin"), menu);
            assertTrue(slot(menu, 4).contains("Crates opened: 2"), menu);
            assertTrue(slot(menu, 13).contains("\"Pit\" | Opened: 2 | Keys: 0 | Pity in: 3 opening(s)"), menu);
            assertTrue(slot(menu, 22).contains("◆ Common\" | Won: 2 (100%)"), menu);
            menu = t.await("cmd Admin crate stats Steve", "Close");
            assertTrue(slot(menu, 10).contains("\"Daily Crate\" | Opened: 0 | Keys: 1"), menu);
            assertTrue(t.run("cmd Steve crate stats Admin").contains("You do not have permission"));
            assertTrue(t.await("cmd Admin crate stats Nobody", "Unknown").contains("Unknown player: Nobody."));
        }
    }

    @Test
    void j16ResetPitySetsTheMissesBackToZero() throws Exception {
        try (TestServer t = start()) {
            openPitTwice(t);
            assertEquals(2, t.sql("SELECT misses FROM fortuna_pity WHERE crate = 'pit'"));
            assertTrue(t.await("/crate resetpity Admin pit", "Pity").contains("Pity reset for Admin."));
            t.awaitSql(0, "SELECT misses FROM fortuna_pity WHERE crate = 'pit'");
            assertTrue(slot(t.await("cmd Admin crate stats", "Close"), 13).contains("Pity in: 5 opening(s)"));
            assertTrue(t.await("/crate resetpity Nobody", "Unknown").contains("Unknown player"));
            assertTrue(t.run("cmd Steve crate resetpity Admin").contains("You do not have permission"));
        }
    }

    private static List<Entity> near(TestServer t, int x, int y, int z) {
        return t.server.entitiesNear(x, y, z, 3).stream().filter(e -> !(e instanceof Player)).toList();
    }

    @Test
    void j10PlaceShowsTheCrateAndItComesBackAfterARestart() throws Exception {
        TestServer t = start();
        try {
            // Block, hit box, hologram, model parts that spin, ambient particles.
            t.run("look Admin 0 63 3");
            assertTrue(t.await("cmd Admin crate place legend", "Placed").contains("Placed Legend Crate at 0, 64, 3."));
            assertEquals("BEACON", t.server.getWorld("world").getBlockAt(0, 64, 3).getType().name());
            String ents = t.run("entities 0 64 3");
            assertTrue(ents.contains("interaction") && ents.contains("block_display") && ents.contains("item_display"), ents);
            assertTrue(ents.contains("text_display") && ents.contains("\"Legend Crate / Right-click with a key to open"), ents);
            BlockDisplay part = (BlockDisplay) near(t, 0, 64, 3).stream().filter(e -> e instanceof BlockDisplay).findFirst().orElseThrow();
            var before = new org.joml.Quaternionf(part.getTransformation().getLeftRotation());
            t.ticks(12);
            assertNotEquals(before, part.getTransformation().getLeftRotation());
            assertTrue(t.run("cmd Admin crate place legend").contains("There is already a crate here."));

            t.run("look Admin 4 63 3");
            int m = t.mark();
            assertTrue(t.await("cmd Admin crate place mystic keep", "Placed").contains("at 4, 63, 3."));
            assertEquals("STONE", t.server.getWorld("world").getBlockAt(4, 63, 3).getType().name());
            assertTrue(t.awaitOutput(m, "particle PORTAL x6").contains("particle PORTAL x6 at 4.5 64.0 3.5"));
            assertTrue(t.run("cmd Admin crate place nosuch").contains("No crate named"));
            t.run("look Admin 0 90 3");
            assertTrue(t.run("cmd Admin crate place daily").contains("Look at a block first"));
            assertTrue(t.run("cmd Steve crate place daily").contains("You do not have permission"));

            // After a restart the displays come back.
            t = t.restart();
            t.ticks(25);
            assertEquals(4, near(t, 0, 64, 3).size());
            assertEquals(2, near(t, 4, 63, 3).size());
        } finally {
            t.close();
        }
    }

    @Test
    void j11RemoveTakesTheNearestOrTheLookedAtCrate() throws Exception {
        try (TestServer t = start()) {
            // No tick passes until each placement is stored, so tick 19 is still ahead.
            t.run("look Admin 0 63 3");
            t.run("cmd Admin crate place legend");
            t.awaitSqlWithoutTicks(1, "SELECT COUNT(*) FROM fortuna_locations");
            t.run("look Admin 4 63 3");
            t.run("cmd Admin crate place mystic keep");
            t.awaitSqlWithoutTicks(2, "SELECT COUNT(*) FROM fortuna_locations");
            // The looked-at crate though another is nearer, then the nearest within 5 blocks, each
            // with its displays. The first remove is issued in tick 19, so its main-thread part falls
            // due in tick 20 right after the enable's refreshAll has queued a refresh of that crate.
            t.ticks((int) (19 - t.server.currentTick()));
            assertEquals(19, t.server.currentTick());
            int mark = t.mark();
            t.run("cmd Admin crate remove");
            // No tick passes until the storage delete has committed and handed on to the main thread.
            t.awaitSqlWithoutTicks(1, "SELECT COUNT(*) FROM fortuna_locations");
            Thread.sleep(100);
            assertTrue(t.awaitOutput(mark, "[Admin] chat").contains("Crate removed."));
            t.ticks(3);
            assertEquals(0, near(t, 4, 63, 3).size());
            t.run("look Admin 0 90 0");
            assertTrue(t.await("cmd Admin crate remove", "[Admin] chat").contains("Crate removed."));
            t.ticks(3);
            assertEquals(0, near(t, 0, 64, 3).size());
            assertEquals(0, t.sql("SELECT COUNT(*) FROM fortuna_locations"));
            assertTrue(t.run("cmd Admin crate remove").contains("No crate where you look or within 5 blocks."));
        }
    }

    @Test
    void j14AuditShowsNewestFirstWithNamesLimitAndFilter() throws Exception {
        try (TestServer t = start()) {
            t.await("/crate give Steve mystic 2 virtual", "Gave");
            t.await("cmd Admin crate resetpity Steve daily", "Pity reset");
            t.awaitSql(2, "SELECT COUNT(*) FROM fortuna_audit_log");
            t.await("/crate give Admin legend 1 virtual", "Gave");
            String out = t.await("/crate audit", "KEY_ADD Steve");
            assertTrue(out.contains("Audit log (3 entries)"), out);
            List<String> lines = out.lines().filter(l -> l.matches("\\[console] \\d\\d-\\d\\d .*")).toList();
            assertTrue(lines.get(0).endsWith("CONSOLE KEY_ADD Admin legend x1 (virtual)"), out);
            assertTrue(lines.get(1).endsWith("Admin PITY_RESET Steve daily"), out);
            assertTrue(lines.get(2).endsWith("CONSOLE KEY_ADD Steve mystic x2 (virtual)"), out);
            out = t.await("/crate audit 1", "KEY_ADD Admin");
            assertTrue(out.contains("Audit log (1 entries)") && out.contains("KEY_ADD Admin"), out);
            out = t.await("/crate audit Steve", "KEY_ADD Steve");
            assertTrue(out.contains("Audit log (2 entries)") && !out.contains("legend"), out);
            out = t.await("/crate audit admin 1", "KEY_ADD Admin");
            assertTrue(out.contains("Audit log (1 entries)") && out.contains("KEY_ADD Admin"), out);
            assertTrue(t.run("cmd Steve crate audit").contains("You do not have permission"));
        }
    }
}
