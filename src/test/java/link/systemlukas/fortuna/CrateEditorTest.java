/*
 * Drives the crate editor menus and the reload command on a TestServer, and checks the text the
 * server echoes for chat, menus and the console. Each test copies the bundled crates.yml into a
 * temporary plug-in folder and appends a small two-reward crate. It then starts the server with no
 * open cooldown and joins Admin as an operator. Menu work goes through click, which sends one slot
 * click and reads the menu back, and slot, which picks one slot's line out of that readout. Edits
 * reach crates.yml in the background, so saved ticks the server until the file holds a value
 * before asserting on it.
 */
package link.systemlukas.fortuna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J12 (the in-game crate editor) and J13 (/crate reload). */
class CrateEditorTest {

    /**
     * Appended straight after the shipped file's text. The leading blank line keeps it off the
     * file's last line. The text block strips to a two-space indent, so duo lands in the file's
     * last top-level mapping and is read back later as crates.duo. The common reward low is the
     * one deleted later.
     */
    private static final String DUO = """

              duo:
                name: Duo
                animation: INSTANT
                rewards:
                  low: {rarity: common, weight: 1, xp: 1}
                  top: {rarity: epic, weight: 10, xp: 1}
            """;

    /**
     * JUnit gives each test a fresh directory, used as the server's root, so files edited by one
     * test never reach another.
     */
    @TempDir Path dir;

    /**
     * crates.yml is written before TestServer.start, so the appended crate exists when the server
     * loads its files. Admin is made an operator here because Steve, who is not one, must be
     * refused.
     */
    private TestServer start() throws Exception {
        Files.createDirectories(dir.resolve("plugins/Fortuna"));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("crates.yml")) {
            Files.writeString(dir.resolve("plugins/Fortuna/crates.yml"),
                    new String(in.readAllBytes(), StandardCharsets.UTF_8) + DUO);
        }
        // With the open cooldown at zero, the crate open at the end of the first test is not held
        // back by earlier activity.
        TestServer t = TestServer.start(dir, true, true, c -> c.set("keys.open-cooldown-ms", 0));
        t.run("join Admin");
        t.run("op Admin");
        return t;
    }

    /**
     * The prefix includes the colon and space, so slot 4 matches "  4: " but not the line for slot
     * 47. A missing slot gives an empty string, which makes the caller's contains check fail
     * instead of throwing.
     */
    private static String slot(String menu, int slot) {
        return menu.lines().filter(l -> l.startsWith("  " + slot + ": ")).findFirst().orElse("");
    }

    /** Clicks a slot of Admin's open menu and returns that menu afterwards. */
    private static String click(TestServer t, int slot, String type) {
        t.run("click Admin " + slot + " " + type);
        return t.run("menu Admin");
    }

    /**
     * The file is parsed afresh on every call, so each read sees the latest background write.
     */
    private YamlConfiguration crates() {
        return YamlConfiguration.loadConfiguration(dir.resolve("plugins/Fortuna/crates.yml").toFile());
    }

    /** Edits are written in the background: ticks until crates.yml holds the value at path. */
    private void saved(TestServer t, String path, Object value) {
        // Objects.equals is null-safe, so this can also wait for a key to vanish by passing null,
        // as the check after deleting a reward does.
        t.until(() -> java.util.Objects.equals(value, crates().get(path)));
        // The file is read again and asserted, so a mismatch fails with the expected and actual
        // values shown.
        assertEquals(value, crates().get(path));
    }

    @Test
    void editorChangesAreSavedAuditedAndAnAddedItemIsDelivered() throws Exception {
        try (TestServer t = start()) {
            t.run("join Steve");
            // Steve is not an operator, so he is refused before any menu opens.
            assertTrue(t.run("cmd Steve crate edit duo").contains("You do not have permission"));
            String menu = t.run("cmd Admin crate edit duo");
            assertTrue(menu.contains("[Admin] menu opened: ✎ Edit Duo (54 slots)"), menu);
            assertTrue(slot(menu, 47).contains("Animation: INSTANT"), menu);

            // The animation cycles and is written to crates.yml.
            assertTrue(slot(click(t, 47, "left"), 47).contains("Animation: ROULETTE"));
            // Three left clicks bring INSTANT back to INSTANT, so the cycle seen here has three
            // states, with ROULETTE second.
            saved(t, "crates.duo.animation", "ROULETTE");
            click(t, 47, "left");
            assertTrue(slot(click(t, 47, "left"), 47).contains("Animation: INSTANT"));

            // Pity on (the epic is reachable), threshold +1, +5 with shift, -1, then the next
            // rarity a reward reaches (legendary is skipped, common wraps round).
            menu = click(t, 48, "left");
            // When pity is switched on, the threshold shows 30.
            assertTrue(slot(menu, 48).contains("Pity: on") && slot(menu, 49).contains("Pity after 30 openings"), menu);
            click(t, 49, "left");
            click(t, 49, "shift");
            // Worked: 30, then +1 on the left click gives 31, +5 on the shift click gives 36, and
            // -1 on the right click gives 35.
            assertTrue(slot(click(t, 49, "right"), 49).contains("Pity after 35 openings"));
            assertTrue(slot(click(t, 50, "left"), 50).contains("Pity rarity: ◆ Common"));
            saved(t, "crates.duo.pity.min-rarity", "common");
            // The threshold is read without waiting, because saved has already waited for the
            // rarity, which is written after it.
            assertEquals(35, crates().getInt("crates.duo.pity.threshold"));
            // Pity is switched off again, but the threshold and rarity written above stay in the
            // file.
            assertTrue(slot(click(t, 48, "left"), 48).contains("Pity: off"));

            // A reward from the held item; its id fits the loader's 24 characters.
            assertTrue(t.run("click Admin 51").contains("Hold the item in your main hand."));
            t.run("give Admin enchanted_golden_apple 2");
            // The reply names the new reward id followed by a period, and the group captures that
            // lowercase id.
            Matcher added = Pattern.compile("reward ([a-z0-9_]+)\\.").matcher(t.run("click Admin 51"));
            assertTrue(added.find());
            String id = added.group(1);
            // The material name enchanted_golden_apple is 22 characters. The check accepts any id
            // that shares its first 20 characters and is at most 24 characters long.
            assertTrue(id.startsWith("enchanted_golden_app") && id.length() <= 24, id);

            // The reward editor: weight steps (shift x10), rarity cycle, another held item.
            menu = click(t, 12, "left");
            assertTrue(menu.contains("menu: ✎ Reward " + id), menu);
            click(t, 16, "shift");
            click(t, 10, "left");
            assertTrue(slot(click(t, 12, "left"), 13).contains("Weight: 99.9"));
            // A left click moves to Rare and a right click moves back to Common, so right steps
            // the cycle backwards.
            assertTrue(slot(click(t, 20, "left"), 20).contains("◆ Rare"));
            assertTrue(slot(click(t, 20, "right"), 20).contains("◆ Common"));
            t.run("give Admin diamond 3");
            // Slot 22 adds the newly held diamonds to the reward, and the preview in slot 4 lists
            // both stacks.
            assertTrue(slot(click(t, 22, "left"), 4).contains("2x Enchanted Golden Apple + 3x Diamond"));
            // Slot 31 leaves the reward editor for the crate editor.
            assertTrue(click(t, 31, "left").contains("menu: ✎ Edit Duo"));

            // Delete with a confirming second click; the last reward is kept.
            assertTrue(slot(click(t, 10, "left"), 24).contains("Delete reward"));
            assertTrue(slot(click(t, 24, "left"), 24).contains("Click again to delete"));
            assertTrue(click(t, 24, "left").contains("menu: ✎ Edit Duo"));
            // The crate started with three rewards (low, top and the added one). Two deletions
            // leave one, so the third confirmed delete is refused.
            click(t, 10, "left");
            click(t, 24, "left");
            click(t, 24, "left");
            click(t, 10, "left");
            click(t, 24, "left");
            assertTrue(t.run("click Admin 24").contains("[Admin] chat: [Fortuna] A crate needs at least one reward."));
            t.run("close Admin");
            // Waiting on a removed key relies on saved treating null as the value to wait for.
            saved(t, "crates.duo.rewards.low", null);
            // getKeys(false) lists only the direct children of rewards, so the set must hold
            // exactly the added reward.
            assertEquals(java.util.Set.of(id), crates().getConfigurationSection("crates.duo.rewards").getKeys(false));

            // The added reward is delivered when rolled, and the saved file loads again.
            t.server.getOnline("Admin").getInventory().setItemInMainHand(null);
            t.await("/crate give Admin duo 1 virtual", "Gave");
            t.ticks(3);
            // Only the added reward is left, so any roll must pick it.
            t.await("cmd Admin crate open duo", "[Admin] chat: [Fortuna] You won");
            String inv = t.run("inv Admin");
            assertTrue(inv.contains("ENCHANTED_GOLDEN_APPLE x2") && inv.contains("DIAMOND x3"), inv);
            // Reload parses the file as the editor wrote it, so success shows that the saved form
            // loads.
            assertTrue(t.run("/crate reload").contains("Reloaded"));
            assertTrue(t.run("cmd Admin crate edit nosuch").contains("No crate named \"nosuch\""));
            assertTrue(t.run("/crate edit duo").contains("Only players"));
            // Each change was audited.
            t.awaitSql(18, "SELECT COUNT(*) FROM fortuna_audit_log WHERE action LIKE 'EDIT_%' AND actor = 'Admin'");
            assertEquals(2, t.sql("SELECT COUNT(*) FROM fortuna_audit_log WHERE action = 'EDIT_REMOVE'"));
        }
    }

    /**
     * Edits config.yml and crates.yml behind the running server, then reloads. It checks that the
     * changes take effect and that a later invalid crates.yml is refused while the crates already
     * loaded stay in use.
     */
    @Test
    void reloadAppliesChangedFilesAndRejectsABrokenCratesFile() throws Exception {
        try (TestServer t = start()) {
            t.run("join Steve");
            // t.data is the plug-in's folder, the one start filled under plugins/Fortuna.
            Path config = t.data.resolve("config.yml");
            Path crates = t.data.resolve("crates.yml");
            YamlConfiguration c = YamlConfiguration.loadConfiguration(config.toFile());
            c.set("keys.free.amount", 3);
            c.save(config.toFile());
            Files.writeString(crates, Files.readString(crates).replace("<green>Daily Crate</green>", "Daily Box"));
            assertTrue(t.run("/crate reload").contains("Reloaded config.yml, crates.yml and the language files."));
            // The reply shows both reloaded values: the free amount of 3 from config.yml and the
            // new crate name from crates.yml.
            assertTrue(t.await("cmd Steve crate free", "[Steve] chat").contains("You claimed 3 free key(s) for Daily Box."));

            // A broken crates.yml: rejected with its errors (five shown), the old crates stay.
            Files.writeString(crates, Files.readString(crates).replace("rarity: epic", "rarity: mythic"));
            String out = t.run("/crate reload");
            // Eight problems are counted, but only five detail lines are printed, as the next
            // count checks.
            assertTrue(out.contains("Reload rejected, 8 problem(s)."), out);
            assertTrue(out.contains(" - crates.yml crates.daily.rewards.emeralds.rarity: unknown rarity 'mythic'"), out);
            assertEquals(5, out.lines().filter(l -> l.startsWith("[console]  - ")).count(), out);
            out = t.run("/crate list");
            // The list still shows Daily Box, the name from the first reload, so the refused
            // reload left the loaded crates untouched.
            assertTrue(out.contains("- Daily Box (daily) 6 rewards") && out.contains("Mystic Crate (mystic) 6"), out);
            assertTrue(t.run("cmd Steve crate reload").contains("You do not have permission"));
        }
    }
}
