/*
 * Tests opening placed crates end to end on a TestServer. Each test writes the shipped crates.yml
 * plus the GIFT crate, starts with a chosen open cooldown and joins Admin as an operator. Admin
 * places crates by looking at a block, keys are handed out by console command, and players
 * right-click the crate block. Results are read from output captured after a mark, from the
 * plug-in's key and opening tables queried over SQL, from inventories and from counts of item
 * displays near a crate. One test registers the Events listener to record the plug-in's API events
 * in order and to cancel openings.
 */
package link.systemlukas.fortuna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import link.systemlukas.fortuna.api.CrateOpenEvent;
import link.systemlukas.fortuna.api.CrateRewardEvent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/** J18 (opening a placed crate), J19 (recovery on join), J20 (crate block protection). */
class CrateOpeningTest {

    /** An INSTANT crate whose common reward gives every kind of part, with pity after one miss. */
    private static final String GIFT = """

              gift:
                name: Gift
                animation: INSTANT
                pity: {enabled: true, threshold: 2, min-rarity: legendary}
                rewards:
                  all:
                    rarity: common
                    weight: 1000000
                    items: [{material: STONE, amount: 64}, {material: DIRT, amount: 64}]
                    money: 5
                    xp: 30
                    xp-levels: 2
                    permissions: [test.node]
                    commands: ['crate give {player} {crate} 1 virtual', 'nosuch {player} {uuid} {crate} {reward}']
                  jackpot: {rarity: legendary, weight: 0.0001, items: [{material: DIAMOND}]}
            """;

    /**
     * A fresh server root for each test. The recovery test restarts the server on the same
     * directory.
     */
    @TempDir Path dir;

    /**
     * No cooldown, so the back-to-back openings in most tests are not ignored.
     */
    private TestServer start() throws Exception {
        return start(0);
    }

    /**
     * The same setup as the editor tests, but with the cooldown as a parameter. The cooldown test
     * passes 1500 ms.
     */
    private TestServer start(int openCooldownMs) throws Exception {
        Files.createDirectories(dir.resolve("plugins/Fortuna"));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("crates.yml")) {
            Files.writeString(dir.resolve("plugins/Fortuna/crates.yml"),
                    new String(in.readAllBytes(), StandardCharsets.UTF_8) + GIFT);
        }
        TestServer t = TestServer.start(dir, true, true, c -> c.set("keys.open-cooldown-ms", openCooldownMs));
        t.run("join Admin");
        t.run("op Admin");
        return t;
    }

    /** Places the crate on the block above (x, 63, z). */
    private static void place(TestServer t, String crate, int x, int z) {
        // Admin looks at the block at y 63, so the crate is placed at y 64, which is the height
        // every later click and entity count uses.
        t.run("look Admin " + x + " 63 " + z);
        t.await("cmd Admin crate place " + crate, "Placed");
    }

    private static void give(TestServer t, String player, String crate, int n, String type) {
        // After the confirmation, three ticks pass before returning, because the key checks that
        // follow read the stored key.
        t.await("/crate give " + player + " " + crate + " " + n + " " + type, "Gave " + n);
        t.ticks(3);
    }

    private static String open(TestServer t, String line, String expected) {
        // The mark is taken before running the line, so awaitOutput matches only text from this
        // opening and not the same message from an earlier one.
        int m = t.mark();
        t.run(line);
        return t.awaitOutput(m, expected);
    }

    private static long keys(TestServer t, String player, String crate) throws Exception {
        // Keys are stored per UUID, built here from the player name with StandinServer.offlineId
        // so it matches the id the server gave the player.
        return t.sql("SELECT amount FROM fortuna_virtual_keys WHERE crate = '" + crate + "' AND uuid = '"
                + StandinServer.offlineId(player) + "'");
    }

    private static long displays(TestServer t, int x, int z) {
        // Counts ItemDisplay entities within 3 blocks of the crate's position at y 64. Players and
        // other entities are left out.
        return t.server.entitiesNear(x, 64, z, 3).stream().filter(e -> e instanceof ItemDisplay).count();
    }

    @Test
    void rouletteWheelAndInstantDeliverAndSpendOneKey() throws Exception {
        try (TestServer t = start()) {
            place(t, "mystic", 0, 2);
            place(t, "legend", 3, 2);
            place(t, "daily", -3, 2);
            t.run("join Steve");
            t.run("join Alex");
            give(t, "Steve", "mystic", 2, "virtual");
            give(t, "Steve", "legend", 1, "virtual");
            give(t, "Alex", "legend", 1, "virtual");
            give(t, "Steve", "daily", 1, "virtual");

            // ROULETTE: the strip lands on the reward under the pointer, then the menu closes.
            String out = open(t, "rclick Steve 0 64 2", "from Mystic Crate.");
            assertTrue(out.contains("[Steve] menu opened: ◆ Mystic Crate"), out);
            Matcher won = Pattern.compile("You won (.+) \\(◆").matcher(out);
            assertTrue(won.find(), out);
            String menu = t.run("menu Steve");
            // Slot 13 is the roulette's pointer, and its line must quote the name from the win
            // message.
            assertTrue(menu.contains("13: ") && menu.split("13: ")[1].split("\n")[0].contains('"' + won.group(1) + '"'), menu);
            assertTrue(t.awaitOutput(t.mark(), "[Steve] menu closed: ◆ Mystic Crate").contains("closed"));
            // Steve was given 2 mystic keys, and this opening spent 1.
            assertEquals(1, keys(t, "Steve", "mystic"));

            // WHEEL through the hit box: a ring of 8 above the block (plus the model's item);
            // a second opener meanwhile gets the roulette; the ring goes after the landing.
            int m = t.mark();
            // The click goes to the crate's hit box entity, not to the block.
            t.run("rclickentity Steve 3 64 2");
            // The loop waits until more than the model's single display is present. The assertion
            // after it then expects the 8 ring items plus the model, 9 in all.
            t.until(() -> displays(t, 3, 2) > 1);
            assertEquals(9, displays(t, 3, 2));
            // Alex clicks the same crate while Steve's wheel is still turning, and gets a roulette
            // menu instead.
            t.run("rclick Alex 3 64 2");
            // Steve's wheel turns on: no tick passes until Alex's roll is stored.
            t.awaitSqlWithoutTicks(2, "SELECT COUNT(*) FROM fortuna_opens WHERE crate = 'legend'");
            out = t.awaitOutput(m, "[Steve] chat: [Fortuna] You won");
            assertTrue(out.contains("[Alex] menu opened: ◆ Legend Crate"), out);
            t.awaitOutput(m, "[Alex] chat: [Fortuna] You won");
            // 80 ticks let the wheel land and its ring be removed, leaving one display.
            t.ticks(80);
            assertEquals(1, displays(t, 3, 2));
            // Each player had one legend key, and both were spent.
            assertEquals(0, keys(t, "Steve", "legend") + keys(t, "Alex", "legend"));

            // INSTANT: delivered at once, the item pops out above the block.
            open(t, "rclick Steve -3 64 2", "from Daily Crate.");
            t.ticks(3);
            assertEquals(1, displays(t, -3, 2));

            // A physical key in hand opens and is taken.
            t.run("join Bob");
            give(t, "Bob", "daily", 1, "physical");
            // A physical daily key is handed out as a tripwire hook.
            assertEquals(Material.TRIPWIRE_HOOK, t.server.getOnline("Bob").getInventory().getItemInMainHand().getType());
            open(t, "rclick Bob -3 64 2", "[Bob] chat: [Fortuna] You won");
            // Every storage slot is scanned, so the key must have been taken and not just moved
            // out of the hand.
            for (ItemStack i : t.server.getOnline("Bob").getInventory().getStorageContents()) {
                assertTrue(i == null || i.getType() != Material.TRIPWIRE_HOOK);
            }
        }
    }

    /** Records the plug-in's events; cancels openings while {@code cancel} is set. */
    public static final class Events implements Listener {
        /**
         * Entries are "open <crate> <physical>" for openings and "<crate> <reward> <rarity>
         * <pity>" for rewards, in the order the events fire.
         */
        final List<String> seen = new ArrayList<>();
        /**
         * Read afresh on each opening event, so the test can switch cancelling on and off between
         * clicks.
         */
        boolean cancel;

        @EventHandler
        public void open(CrateOpenEvent e) {
            seen.add("open " + e.getCrateId() + " " + e.isPhysicalKey());
            e.setCancelled(cancel);
        }

        @EventHandler
        public void reward(CrateRewardEvent e) {
            seen.add(e.getCrateId() + " " + e.getRewardId() + " " + e.getRarityId() + " " + e.isPity());
        }
    }

    @Test
    void deliveryGivesEveryPartAndPityForcesTheRarity() throws Exception {
        try (TestServer t = start()) {
            Events events = new Events();
            // registerEvents needs an owning plug-in, so the listener is registered under Fortuna.
            Bukkit.getPluginManager().registerEvents(events, Bukkit.getPluginManager().getPlugin("Fortuna"));
            place(t, "gift", 0, -2);
            t.run("join Dan");
            Player dan = t.server.getOnline("Dan");
            // Slots 1 to 35 are filled, leaving only slot 0 free. The 64 stone go there and the 64
            // dirt have no room, so they are dropped.
            for (int i = 1; i < 36; i++) dan.getInventory().setItem(i, new ItemStack(Material.COBBLESTONE, 64));
            give(t, "Dan", "gift", 2, "virtual");

            open(t, "rclick Dan 0 64 -2", "from Gift.");
            // The scan starts at offset 0, so the confirmation from the reward's own give command
            // is found wherever it landed.
            String out = t.awaitOutput(0, "Gave 1 virtual key(s) for Gift to Dan");
            assertEquals(Material.STONE, dan.getInventory().getItem(0).getType());
            assertTrue(out.contains("dropped DIRT x64"), out);
            // compareTo ignores scale, so 5 and 5.00 compare equal.
            assertEquals(0, new BigDecimal("5").compareTo(t.server.balance("Dan")));
            assertEquals(30, dan.getTotalExperience());
            // The 30 points reach level 3 (7 + 9 + 11 = 27 ≤ 30 < 40), and xp-levels adds 2,
            // giving 5.
            assertEquals(5, dan.getLevel());
            assertTrue(dan.hasPermission("test.node"));
            // Each placeholder is filled in: {player} as Dan, {uuid} as his id, {crate} as gift
            // and {reward} as all. nosuch is not a real command, so the run line shows up in the
            // output.
            assertTrue(out.contains("/nosuch Dan " + dan.getUniqueId() + " gift all"), out);
            assertEquals(2, keys(t, "Dan", "gift")); // 2 - 1 opened + 1 from the reward's command

            // One miss at threshold 2: the next opening is the legendary, with the pity message,
            // the title and the server-wide line.
            out = open(t, "rclick Dan 0 64 -2", "from Gift.");
            assertTrue(out.contains("[Dan] chat: [Fortuna] Pity! You won Diamond (◆ Legendary) from Gift."), out);
            assertTrue(out.contains("[Dan] title: LEGENDARY"), out);
            assertTrue(out.contains("[world] particle TOTEM_OF_UNDYING x60 at 0.5 65.4 -1.5"), out);
            assertTrue(out.contains("[console] [Fortuna] Dan won Diamond (◆ Legendary) from Gift!"), out);
            // Each opening fires the open event and then the reward event. isPhysicalKey is false
            // for virtual keys, and the pity flag is true only on the forced roll.
            assertEquals(List.of("open gift false", "gift all common false",
                    "open gift false", "gift jackpot legendary true"), events.seen);

            // A cancelled CrateOpenEvent stops the opening before anything is spent.
            events.cancel = true;
            int m = t.mark();
            t.run("rclick Dan 0 64 -2");
            t.ticks(20);
            assertFalse(t.since(m).contains("You won"), t.since(m));
            // Dan had 2 keys after the first opening and spent 1 on the second, so the 1 left
            // shows the cancelled opening spent none.
            assertEquals(1, keys(t, "Dan", "gift"));

            // Commands are skipped for a name that could inject console text; the rest is given.
            events.cancel = false;
            // The hyphen makes this an unusual name.
            t.run("join Bad-Name");
            give(t, "Bad-Name", "gift", 1, "virtual");
            out = open(t, "rclick Bad-Name 0 64 -2", "from Gift.");
            t.ticks(5);
            // m still marks the point before the cancelled click, so since(m) covers everything
            // from there, including this opening.
            out = t.since(m);
            assertTrue(out.contains("Skipping reward commands for unusual player name 'Bad-Name'"), out);
            assertFalse(out.contains("/nosuch Bad-Name"), out);
            // Worked: 1 key given minus 1 spent is 0. The key-giving command in the reward is
            // skipped with the others, so nothing comes back.
            assertEquals(0, keys(t, "Bad-Name", "gift"));
        }
    }

    @Test
    void refusalsSpendNothing() throws Exception {
        try (TestServer t = start()) {
            place(t, "daily", -3, 2);
            t.run("join Eve");
            // With no key of any kind, the refusal names the crate.
            assertTrue(open(t, "rclick Eve -3 64 2", "[Eve] chat").contains("You need a key for Daily Crate."));

            // A mystic key in hand and no daily key: wrong key, and the item stays.
            give(t, "Eve", "mystic", 1, "physical");
            assertTrue(open(t, "rclick Eve -3 64 2", "[Eve] chat").contains("This key does not fit Daily Crate."));
            // A physical mystic key is an amethyst shard, and it is still in the hand.
            assertEquals(Material.AMETHYST_SHARD, t.server.getOnline("Eve").getInventory().getItemInMainHand().getType());

            give(t, "Eve", "daily", 1, "virtual");
            // Taking away fortuna.open refuses the opening even though a valid virtual key is
            // held.
            t.run("perm Eve -fortuna.open");
            assertTrue(open(t, "rclick Eve -3 64 2", "[Eve] chat").contains("You do not have permission"));
            assertEquals(1, keys(t, "Eve", "daily"));
            // No opening row exists, so none of the refusals stored a roll.
            assertEquals(0, t.sql("SELECT COUNT(*) FROM fortuna_opens"));

            // The same physical key item twice: the second is refused and the copy taken.
            t.run("join Finn");
            give(t, "Finn", "daily", 1, "physical");
            Player finn = t.server.getOnline("Finn");
            // A clone is taken before the key is used, so it is an identical copy of that key
            // item.
            ItemStack copy = finn.getInventory().getItemInMainHand().clone();
            open(t, "rclick Finn -3 64 2", "[Finn] chat: [Fortuna] You won");
            // Slot 0 is cleared, and the copy is then put into the main hand for the second click.
            finn.getInventory().setItem(0, null);
            finn.getInventory().setItemInMainHand(copy);
            assertTrue(open(t, "rclick Finn -3 64 2", "[Finn] chat").contains("This key was already used"));
            t.ticks(2);
            ItemStack held = finn.getInventory().getItemInMainHand();
            // The ticks give the plug-in time to remove the copy. An empty hand reads as null or
            // an air item, and either one passes.
            assertTrue(held == null || held.getType().isAir(), String.valueOf(held));
            // Only Finn's first opening was stored.
            assertEquals(1, t.sql("SELECT COUNT(*) FROM fortuna_opens"));
        }
    }

    @Test
    void aClickWithinTheOpenCooldownIsIgnored() throws Exception {
        try (TestServer t = start(1500)) {
            place(t, "daily", -3, 2);
            t.run("join Hal");
            give(t, "Hal", "daily", 2, "virtual");
            open(t, "rclick Hal -3 64 2", "[Hal] chat: [Fortuna] You won");
            int m = t.mark();
            t.run("rclick Hal -3 64 2");
            t.ticks(20);
            // An ignored click produces no chat at all, not even a refusal.
            assertFalse(t.since(m).contains("[Hal] chat"), t.since(m));
            // Hal had 2 keys, and only the first opening spent one.
            assertEquals(1, keys(t, "Hal", "daily"));
            // Measured from the ignored click: once the cooldown has passed, the next click opens.
            Thread.sleep(1600);
            open(t, "rclick Hal -3 64 2", "[Hal] chat: [Fortuna] You won");
        }
    }

    @Test
    void aRollWrittenButNotDeliveredIsRecoveredOnJoinOnce() throws Exception {
        // This is not try-with-resources, because restart replaces t. The finally block closes
        // whichever server is current.
        TestServer t = start();
        try {
            place(t, "daily", -3, 2);
            t.run("join Gus");
            give(t, "Gus", "daily", 2, "virtual");
            // Quitting in the same tick: the roll is stored, the delivery never starts.
            t.run("rclick Gus -3 64 2");
            t.run("quit Gus");
            t.awaitOutput(0, "[Fortuna] INFO: Player Gus left while opening daily");
            assertTrue(open(t, "join Gus", "[Gus] chat: [Fortuna] Delivered your pending reward").contains("Daily Crate"));
            // Leaving and joining again after the recovery must not deliver twice: only one
            // "pending reward" line is ever received.
            t.run("quit Gus");
            t.run("join Gus");
            t.ticks(60);
            assertEquals(1, t.server.received("Gus").stream().filter(l -> l.contains("pending reward")).count());

            // The server stops mid-opening: delivered on the join after the restart.
            t.run("rclick Gus -3 64 2");
            // The restart comes right after the click, so this roll is stored but not delivered.
            t = t.restart();
            open(t, "join Gus", "[Gus] chat: [Fortuna] Delivered your pending reward");
            t.ticks(60);
            assertEquals(1, t.server.received("Gus").stream().filter(l -> l.contains("pending reward")).count());
            // Every stored opening now has a delivery time.
            t.awaitSql(0, "SELECT COUNT(*) FROM fortuna_opens WHERE delivered_at IS NULL");
        } finally {
            t.close();
        }
    }

    @Test
    void crateBlocksResistBreakingExplosionsAndPistons() throws Exception {
        try (TestServer t = start()) {
            place(t, "daily", 0, 2);
            t.run("join Steve");
            assertTrue(t.run("break Steve 0 64 2").contains("[Steve] chat: [Fortuna] This crate is protected."));
            // The explosion is set off at z 1, beside the crate at z 2.
            t.run("explode 0 64 1 3");
            t.run("setblock 0 64 3 stone");
            // The piston at z 1 faces south, towards the crate at z 2, with stone behind it at z
            // 3. The push is cancelled, so neither block moves.
            assertTrue(t.run("piston 0 64 1 south").contains("(cancelled)"));
            assertEquals(Material.CHEST, Bukkit.getWorld("world").getBlockAt(0, 64, 2).getType());
            assertEquals(Material.STONE, Bukkit.getWorld("world").getBlockAt(0, 64, 3).getType());
        }
    }
}
