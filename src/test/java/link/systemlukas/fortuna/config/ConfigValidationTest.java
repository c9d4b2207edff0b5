/*
 * Checks that SettingsLoader and CrateLoader build settings and crates from the bundled config.yml
 * and crates.yml with no errors or warnings, and that each broken value comes back as an error
 * keyed by its YAML path. Crate loading takes the rarities, key material and key glow from the
 * loaded settings, so settings must load first. Tests edit single paths on a freshly loaded
 * configuration and then inspect the LoadResult's ok flag, value, errors and warnings.
 */
package link.systemlukas.fortuna.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** SettingsLoader and CrateLoader: every bad path is reported, good YAML becomes Settings and crates. */
class ConfigValidationTest {

    /**
     * Reads a resource from the classpath root as UTF-8. Each call parses anew, so edits made by
     * one test never leak into another.
     */
    private static YamlConfiguration shipped(String name) throws Exception {
        try (Reader r = new InputStreamReader(ConfigValidationTest.class.getResourceAsStream("/" + name),
                StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(r);
        }
    }

    /**
     * Requiring the colon right after the path keeps the check exact: "crates.empty.rewards"
     * matches "crates.empty.rewards: …" but not "crates.empty.rewards.lost.rarity: …".
     */
    private static void hasError(List<String> errors, String path) {
        assertTrue(errors.stream().anyMatch(e -> e.startsWith(path + ":")), path + " not in " + errors);
    }

    @Test
    void shippedFilesBuildSettingsAndCrates() throws Exception {
        LoadResult<Settings> s = SettingsLoader.load(shipped("config.yml"));
        assertTrue(s.ok() && s.warnings().isEmpty(), s.errors() + " " + s.warnings());
        assertEquals(Settings.Storage.Type.SQLITE, s.value().storage().type());
        // Comparing the key list also checks order, so the rarities map must keep the order of the
        // file.
        assertEquals(List.of("common", "rare", "epic", "legendary"), List.copyOf(s.value().rarities().keySet()));
        // compareTo ignores scale, where equals would tell 100 from 100.00.
        assertEquals(0, new BigDecimal("100").compareTo(s.value().lottery().ticketPrice()));

        LoadResult<Map<String, Crate>> c = CrateLoader.load(shipped("crates.yml"),
                s.value().rarities(), s.value().keys().material(), s.value().keys().glow());
        assertTrue(c.ok() && c.warnings().isEmpty(), c.errors() + " " + c.warnings());
        assertEquals(List.of("daily", "mystic", "legend"), List.copyOf(c.value().keySet()));
        Crate mystic = c.value().get("mystic");
        assertEquals(2, mystic.pity().minRank());
        assertEquals(6, mystic.rewards().size());
    }

    @Test
    void settingsReportEachBadPath() throws Exception {
        YamlConfiguration y = shipped("config.yml");
        y.set("storage.type", "oracle");
        y.set("rarities.rare.color", "blue");
        y.set("lottery.house-cut-percent", 100);
        LoadResult<Settings> r = SettingsLoader.load(y);
        assertNull(r.value());
        // Exactly three errors shows the loader goes on past the first bad value and reports each
        // bad path once.
        assertEquals(3, r.errors().size(), r.errors().toString());
        hasError(r.errors(), "storage.type");
        hasError(r.errors(), "rarities.rare.color");
        hasError(r.errors(), "lottery.house-cut-percent");

        // mariadb is an alias of mysql.
        y = shipped("config.yml");
        // Upper and lower case are both accepted, and MariaDB resolves to MYSQL.
        y.set("storage.type", "MariaDB");
        assertEquals(Settings.Storage.Type.MYSQL, SettingsLoader.load(y).value().storage().type());
    }

    @Test
    void cratesReportUnknownRarityAndCrateWithoutReward() throws Exception {
        Map<String, Rarity> rarities = SettingsLoader.load(shipped("config.yml")).value().rarities();
        YamlConfiguration y = YamlConfiguration.loadConfiguration(new StringReader("""
                crates:
                  good:
                    rewards:
                      ok: {rarity: common, xp: 5}
                      odd: {rarity: mythic, xp: 5}
                  empty:
                    rewards:
                      lost: {rarity: mythic, money: 10}
                """));
        // Key material and glow are passed in directly here rather than taken from settings.
        LoadResult<Map<String, Crate>> r = CrateLoader.load(y, rarities, "TRIPWIRE_HOOK", false);
        assertFalse(r.ok());
        // Two unknown "mythic" rarities, plus "empty" left with no valid reward after its only
        // reward is dropped.
        assertEquals(3, r.errors().size(), r.errors().toString());
        hasError(r.errors(), "crates.good.rewards.odd.rarity");
        hasError(r.errors(), "crates.empty.rewards.lost.rarity");
        hasError(r.errors(), "crates.empty.rewards");
        // Unlike settings, a failed crate load still yields a value, holding only the valid crates
        // and rewards.
        assertEquals(List.of("ok"), r.value().get("good").rewards().stream().map(Reward::id).toList());
        // keys.glow off: a crate without its own key.glow gets a key without glint.
        assertFalse(r.value().get("good").key().glow());
        // A crate with no valid reward is left out entirely.
        assertFalse(r.value().containsKey("empty"));
    }
}
