/*
 * Turns a Bukkit FileConfiguration into a typed Settings value, checking each section through a
 * private helper. Every helper writes its findings into one shared Problems collector, keyed by
 * config path. On a bad value a helper usually records an error and carries on with a default, so
 * one pass reports as many problems as it can. A Settings is built only when the error list is
 * empty; otherwise the result holds null and copies of the error and warning lists.
 */
package link.systemlukas.fortuna.config;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import link.systemlukas.fortuna.logic.LotteryMath;
import link.systemlukas.fortuna.logic.LotterySchedule;
import link.systemlukas.fortuna.util.Durations;

import net.kyori.adventure.key.Key;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Parses the raw config into typed {@link Settings}, collecting every problem
 * instead of stopping at the first one.
 *
 * <p>Every problem is reported by its config path; settings are only built
 * when no errors were found.
 */
public final class SettingsLoader {
    private SettingsLoader() {}

    public static LoadResult<Settings> load(FileConfiguration config) {
        Problems p = new Problems();

        // Lowercasing with Locale.ROOT keeps the result independent of the server's default
        // locale, which could otherwise change letters such as I.
        String language = config.getString("language", "en").toLowerCase(Locale.ROOT);

        // The storage, keys and lottery helpers return null only after recording an error, so a
        // null part never reaches the Settings constructor.
        Settings.Storage storage = storage(config.getConfigurationSection("storage"), p);
        boolean storeCheck = config.getBoolean("compliance.store-plugin-check", true);
        Settings.Keys keys = keys(config.getConfigurationSection("keys"), p);

        Map<String, Rarity> rarities = rarities(config.getConfigurationSection("rarities"), p);

        // A missing animations section is not an error: each value then takes its default, and
        // wheel.radius is never range-checked.
        ConfigurationSection anim = config.getConfigurationSection("animations");
        Settings.Animations animations = new Settings.Animations(
                range(anim, "roulette-seconds", 6, 2, 30, p, "animations"),
                range(anim, "wheel.slots", 8, 4, 16, p, "animations"),
                anim == null ? 1.8 : anim.getDouble("wheel.radius", 1.8),
                range(anim, "wheel.seconds", 7, 2, 30, p, "animations"),
                anim == null || anim.getBoolean("instant-title", true));

        // With no gui section, sound() still validates each default key, and any error path is
        // then just the bare key.
        ConfigurationSection guiSec = config.getConfigurationSection("gui");
        Settings.Gui gui = new Settings.Gui(
                sound(guiSec, "sound-click", "minecraft:ui.button.click", p),
                sound(guiSec, "sound-denied", "minecraft:entity.villager.no", p),
                sound(guiSec, "sound-tick", "minecraft:block.note_block.hat", p),
                sound(guiSec, "sound-reveal", "minecraft:entity.player.levelup", p));

        Settings.Lottery lottery = lottery(config.getConfigurationSection("lottery"), p);

        // Warnings do not block the build; only errors do.
        Settings settings = p.errors.isEmpty()
                ? new Settings(language, storage, storeCheck, keys, rarities, animations, gui, lottery)
                : null;
        // List.copyOf gives unmodifiable snapshots, so later use of the collector cannot change
        // the result.
        return new LoadResult<>(settings, List.copyOf(p.errors), List.copyOf(p.warnings));
    }

    private static Settings.Storage storage(ConfigurationSection s, Problems p) {
        if (s == null) {
            p.error("storage", "section is missing");
            return null;
        }
        String type = s.getString("type", "sqlite").toUpperCase(Locale.ROOT);
        // The mariadb alias, after uppercasing, is mapped to MYSQL before the enum lookup.
        if (type.equals("MARIADB")) type = "MYSQL";
        Settings.Storage.Type resolved;
        try {
            resolved = Settings.Storage.Type.valueOf(type);
        } catch (IllegalArgumentException e) {
            p.error("storage.type", "'" + type + "' is not sqlite or mysql");
            return null;
        }
        String prefix = s.getString("table-prefix", "fortuna_");
        // The pattern also accepts an empty prefix. After this error the Storage is still built,
        // so the caller does not stop and later sections are still checked.
        if (!prefix.matches("[A-Za-z0-9_]{0,24}")) {
            p.error("storage.table-prefix", "only letters, digits and _ are allowed");
        }
        int pool = s.getInt("pool-size", 6);
        if (pool < 1 || pool > 64) {
            p.error("storage.pool-size", "must be between 1 and 64");
        }
        return new Settings.Storage(resolved,
                s.getString("file", "fortuna.db"),
                s.getString("host", "127.0.0.1"),
                s.getInt("port", 3306),
                s.getString("database", "fortuna"),
                s.getString("username", "fortuna"),
                s.getString("password", ""),
                prefix,
                pool,
                s.getBoolean("use-ssl", false));
    }

    private static Settings.Keys keys(ConfigurationSection s, Problems p) {
        if (s == null) {
            p.error("keys", "section is missing");
            return null;
        }
        String material = s.getString("material", "TRIPWIRE_HOOK");
        // The material name is passed to Problems.material together with its config path.
        p.material("keys.material", material);

        long cooldown = s.getLong("open-cooldown-ms", 700);
        if (cooldown < 0 || cooldown > 60_000) {
            p.error("keys.open-cooldown-ms", "must be between 0 and 60000");
        }

        ConfigurationSection f = s.getConfigurationSection("free");
        // Used as-is when there is no free subsection: disabled, no crate, amount 1, a six-hour
        // cooldown, virtual.
        Settings.FreeKey free = new Settings.FreeKey(false, "", 1, Duration.ofHours(6), true);
        if (f != null) {
            // Keeps six hours if the cooldown text fails to parse, so the FreeKey can still be
            // built after the error is recorded.
            Duration cd = Duration.ofHours(6);
            try {
                cd = Durations.parse(f.getString("cooldown", "6h"));
            } catch (IllegalArgumentException e) {
                p.error("keys.free.cooldown", e.getMessage());
            }
            // The amount is raised to at least 1, so 0 or -3 becomes 1.
            free = new Settings.FreeKey(
                    f.getBoolean("enabled", false),
                    f.getString("crate", ""),
                    Math.max(1, f.getInt("amount", 1)),
                    cd,
                    f.getBoolean("virtual", true));
        }

        return new Settings.Keys(material, s.getBoolean("glow", true), cooldown, free);
    }

    private static Map<String, Rarity> rarities(ConfigurationSection s, Problems p) {
        Map<String, Rarity> out = new LinkedHashMap<>();
        // A missing or empty section records an error, and the empty map is returned.
        if (s == null || s.getKeys(false).isEmpty()) {
            p.error("rarities", "define at least one rarity");
            return out;
        }
        // Only direct children are read, and the LinkedHashMap keeps the config order. Ids are
        // lowercased, so "Epic" and "epic" share one entry: the later one replaces the value but
        // keeps the first one's position.
        for (String id : s.getKeys(false)) {
            ConfigurationSection r = s.getConfigurationSection(id);
            String path = "rarities." + id;
            if (r == null) {
                p.error(path, "must be a section");
                continue;
            }
            String color = r.getString("color", "#ffffff");
            // A bad color is reported and then replaced with white, so the rarity is still stored.
            if (!color.matches("#[0-9a-fA-F]{6}")) {
                p.error(path + ".color", "must look like #4aa3ff");
                color = "#ffffff";
            }
            String pane = r.getString("pane", "GRAY_STAINED_GLASS_PANE");
            p.material(path + ".pane", pane);
            // An unset rank defaults to the number of rarities already stored, so the first gets
            // 0, the second 1, and so on. A negative particle-count is raised to 0.
            out.put(id.toLowerCase(Locale.ROOT), new Rarity(
                    id.toLowerCase(Locale.ROOT),
                    r.getInt("rank", out.size()),
                    r.getString("name", id),
                    color.toLowerCase(Locale.ROOT),
                    sound(r, "sound", "minecraft:entity.experience_orb.pickup", p),
                    (float) r.getDouble("pitch", 1.0),
                    r.getString("particle", ""),
                    Math.max(0, r.getInt("particle-count", 0)),
                    r.getBoolean("broadcast", false),
                    r.getBoolean("title", false),
                    pane));
        }
        return out;
    }

    /** Resolves a sound key: blank or "none" silences the cue, an invalid key is reported and silenced. */
    private static String sound(ConfigurationSection s, String key, String def, Problems p) {
        String value = s == null ? def : s.getString(key, def);
        // Only the exact lowercase "none" is caught here; "NONE" goes on to Key.key and fails as
        // an invalid key.
        if (value == null || value.isBlank() || value.equals("none")) return "none";
        try {
            Key.key(value);
            return value;
        } catch (RuntimeException e) {
            // The path comes from the section itself, for example "gui.sound-click" or
            // "rarities.Epic" with the id's original case.
            p.error((s == null ? "" : s.getCurrentPath() + ".") + key,
                    "'" + value + "' is not a valid sound key");
            return "none";
        }
    }

    /**
     * An out-of-range value is reported and replaced by the default rather than clamped:
     * wheel.slots 20 records an error and returns 8. The base is passed in because the section may
     * be null.
     */
    private static int range(ConfigurationSection s, String key, int def, int min, int max, Problems p, String base) {
        int v = s == null ? def : s.getInt(key, def);
        if (v < min || v > max) {
            p.error(base + "." + key, "must be between " + min + " and " + max);
            return def;
        }
        return v;
    }

    private static Settings.Lottery lottery(ConfigurationSection s, Problems p) {
        if (s == null) {
            p.error("lottery", "section is missing");
            return null;
        }
        boolean enabled = s.getBoolean("enabled", true);
        LotterySchedule schedule = schedule(s.getConfigurationSection("schedule"), p);

        // MONEY stays in place when the configured name is not a Payment constant.
        Settings.Payment payment = Settings.Payment.MONEY;
        try {
            payment = Settings.Payment.valueOf(s.getString("payment", "MONEY").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            p.error("lottery.payment", "must be MONEY or ITEM");
        }

        BigDecimal price = decimal(s, "ticket-price", "100", p);
        if (price.signum() <= 0) p.error("lottery.ticket-price", "must be greater than 0");
        String item = s.getString("ticket-item", "DIAMOND");
        if (payment == Settings.Payment.ITEM) {
            p.material("lottery.ticket-item", item);
            // Trailing zeros are stripped first, so "5.00" has scale 0 and passes, while "5.5" has
            // scale 1 and is rejected.
            if (price.stripTrailingZeros().scale() > 0) {
                p.error("lottery.ticket-price", "must be a whole number when payment is ITEM");
            }
        }

        int perPlayer = s.getInt("max-tickets-per-player", 50);
        if (perPlayer < 1) p.error("lottery.max-tickets-per-player", "must be at least 1");
        BigDecimal house = decimal(s, "house-cut-percent", "0", p);
        // The allowed range is 0 inclusive to 100 exclusive, so 99.9 passes and 100 fails.
        if (house.signum() < 0 || house.compareTo(BigDecimal.valueOf(100)) >= 0) {
            p.error("lottery.house-cut-percent", "must be at least 0 and below 100");
        }
        BigDecimal seed = decimal(s, "starting-pool", "0", p);
        if (seed.signum() < 0) p.error("lottery.starting-pool", "must not be negative");

        List<LotteryMath.Tier> tiers = tiers(s.getMapList("prizes"), p);

        Settings.Display display = Settings.Display.BOSSBAR;
        try {
            display = Settings.Display.valueOf(s.getString("display", "BOSSBAR").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            p.error("lottery.display", "must be BOSSBAR, ACTIONBAR, BOTH or NONE");
        }

        // The word "all", in any case, becomes 365 days instead of going to the duration parser.
        Duration within = Duration.ofDays(365);
        String w = s.getString("show-countdown-within", "all");
        if (!w.equalsIgnoreCase("all")) {
            try {
                within = Durations.parse(w);
            } catch (IllegalArgumentException e) {
                p.error("lottery.show-countdown-within", e.getMessage());
            }
        }

        // Ceremony values are clamped silently with no error: a countdown of 45 becomes 30, and a
        // reveal delay of 2 becomes 5.
        Settings.Ceremony ceremony = new Settings.Ceremony(
                s.getBoolean("ceremony.enabled", true),
                Math.max(0, Math.min(30, s.getInt("ceremony.countdown-seconds", 10))),
                Math.max(5, Math.min(200, s.getInt("ceremony.reveal-delay-ticks", 40))));

        // min-participants is raised to at least 1, and history-rounds is clamped to 3 through 50,
        // also without errors.
        return new Settings.Lottery(enabled, schedule, payment, price, item, perPlayer,
                Math.max(1, s.getInt("min-participants", 1)),
                house, seed, tiers, display, within, ceremony,
                Math.max(3, Math.min(50, s.getInt("history-rounds", 10))));
    }

    /**
     * The text is trimmed before parsing. On failure the error path is always prefixed with
     * "lottery.", so this helper suits only the lottery section, and the default string is parsed
     * instead.
     */
    private static BigDecimal decimal(ConfigurationSection s, String key, String def, Problems p) {
        try {
            return new BigDecimal(s.getString(key, def).trim());
        } catch (NumberFormatException e) {
            p.error("lottery." + key, "'" + s.getString(key) + "' is not a number");
            return new BigDecimal(def);
        }
    }

    /**
     * A missing schedule section silently gives an hourly interval. Any RuntimeException from
     * parsing a duration, a time or a zone id is reported under lottery.schedule, and the same
     * fallback is returned.
     */
    private static LotterySchedule schedule(ConfigurationSection s, Problems p) {
        LotterySchedule fallback = new LotterySchedule.Interval(Duration.ofHours(1));
        if (s == null) return fallback;
        try {
            String type = s.getString("type", "INTERVAL").toUpperCase(Locale.ROOT);
            if (type.equals("INTERVAL")) {
                return new LotterySchedule.Interval(Durations.parse(s.getString("every", "1h")));
            }
            if (type.equals("DAILY")) {
                List<LocalTime> times = new ArrayList<>();
                for (String t : s.getStringList("at")) times.add(LocalTime.parse(t));
                String zone = s.getString("zone", "system");
                return new LotterySchedule.Daily(times,
                        zone.equalsIgnoreCase("system") ? ZoneId.systemDefault() : ZoneId.of(zone));
            }
            // An unknown type falls through to the hourly fallback after this error.
            p.error("lottery.schedule.type", "must be INTERVAL or DAILY");
        } catch (RuntimeException e) {
            p.error("lottery.schedule", e.getMessage());
        }
        return fallback;
    }

    /**
     * Each map entry becomes a tier, and an entry that throws is reported and skipped. The path
     * index is taken before i is incremented, while the default name reads i afterwards: the third
     * entry's path is prizes[2] but its name defaults to "Prize 3". A missing share defaults to
     * 100 and missing winners to 1.
     */
    private static List<LotteryMath.Tier> tiers(List<Map<?, ?>> list, Problems p) {
        List<LotteryMath.Tier> tiers = new ArrayList<>();
        int i = 0;
        for (Map<?, ?> m : list) {
            String path = "lottery.prizes[" + i++ + "]";
            try {
                Object name = m.get("name");
                Object share = m.get("share");
                Object winners = m.get("winners");
                tiers.add(new LotteryMath.Tier(
                        name == null ? "Prize " + i : name.toString(),
                        new BigDecimal(String.valueOf(share == null ? 100 : share)),
                        winners == null ? 1 : Integer.parseInt(winners.toString())));
            } catch (RuntimeException e) {
                p.error(path, "invalid tier (name, share 0-100, winners >= 1): " + e.getMessage());
            }
        }
        // When no entry yields a tier, a single Jackpot tier with a 100 percent share and one
        // winner is used, with no error.
        if (tiers.isEmpty()) {
            tiers.add(new LotteryMath.Tier("Jackpot", BigDecimal.valueOf(100), 1));
        }
        // The tier list is checked with LotteryMath.sharesValid, and a false result is reported as
        // shares over 100 percent.
        if (!LotteryMath.sharesValid(tiers)) {
            p.error("lottery.prizes", "the shares add up to more than 100 percent");
        }
        return tiers;
    }
}
