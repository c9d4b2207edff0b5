// Stand-in for Paper's org.bukkit.enchantments.Enchantment API (the real Paper API is not served here).
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** A vanilla enchantment, known by its minecraft: key, with its normal maximum level. */
public final class Enchantment {

    /**
     * Only the enchantments declared below can be found here; in Paper, keys resolve through the
     * server's enchantment registry, which can also hold enchantments added by data packs.
     */
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    public static final Enchantment PROTECTION = of("protection", 4);
    public static final Enchantment FIRE_PROTECTION = of("fire_protection", 4);
    public static final Enchantment FEATHER_FALLING = of("feather_falling", 4);
    public static final Enchantment BLAST_PROTECTION = of("blast_protection", 4);
    public static final Enchantment PROJECTILE_PROTECTION = of("projectile_protection", 4);
    public static final Enchantment RESPIRATION = of("respiration", 3);
    public static final Enchantment AQUA_AFFINITY = of("aqua_affinity", 1);
    public static final Enchantment THORNS = of("thorns", 3);
    public static final Enchantment DEPTH_STRIDER = of("depth_strider", 3);
    public static final Enchantment FROST_WALKER = of("frost_walker", 2);
    public static final Enchantment BINDING_CURSE = of("binding_curse", 1);
    public static final Enchantment SOUL_SPEED = of("soul_speed", 3);
    public static final Enchantment SWIFT_SNEAK = of("swift_sneak", 3);
    public static final Enchantment SHARPNESS = of("sharpness", 5);
    public static final Enchantment SMITE = of("smite", 5);
    public static final Enchantment BANE_OF_ARTHROPODS = of("bane_of_arthropods", 5);
    public static final Enchantment KNOCKBACK = of("knockback", 2);
    public static final Enchantment FIRE_ASPECT = of("fire_aspect", 2);
    public static final Enchantment LOOTING = of("looting", 3);
    public static final Enchantment SWEEPING_EDGE = of("sweeping_edge", 3);
    public static final Enchantment EFFICIENCY = of("efficiency", 5);
    public static final Enchantment SILK_TOUCH = of("silk_touch", 1);
    public static final Enchantment UNBREAKING = of("unbreaking", 3);
    public static final Enchantment FORTUNE = of("fortune", 3);
    public static final Enchantment POWER = of("power", 5);
    public static final Enchantment PUNCH = of("punch", 2);
    public static final Enchantment FLAME = of("flame", 1);
    public static final Enchantment INFINITY = of("infinity", 1);
    public static final Enchantment LUCK_OF_THE_SEA = of("luck_of_the_sea", 3);
    public static final Enchantment LURE = of("lure", 3);
    public static final Enchantment LOYALTY = of("loyalty", 3);
    public static final Enchantment IMPALING = of("impaling", 5);
    public static final Enchantment RIPTIDE = of("riptide", 3);
    public static final Enchantment CHANNELING = of("channeling", 1);
    public static final Enchantment MULTISHOT = of("multishot", 1);
    public static final Enchantment QUICK_CHARGE = of("quick_charge", 3);
    public static final Enchantment PIERCING = of("piercing", 4);
    public static final Enchantment DENSITY = of("density", 5);
    public static final Enchantment BREACH = of("breach", 4);
    public static final Enchantment WIND_BURST = of("wind_burst", 3);
    public static final Enchantment MENDING = of("mending", 1);
    public static final Enchantment VANISHING_CURSE = of("vanishing_curse", 1);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    private static Enchantment of(String key, int maxLevel) {
        Enchantment e = new Enchantment(NamespacedKey.minecraft(key), maxLevel);
        BY_KEY.put(e.key, e);
        return e;
    }

    /** The enchantment with this key, or null when there is none. */
    public static Enchantment getByKey(NamespacedKey key) {
        return key == null ? null : BY_KEY.get(key);
    }

    public NamespacedKey getKey() {
        return key;
    }

    /** The highest level an enchanting table or anvil would give; items may carry more when forced. */
    public int getMaxLevel() {
        // A fixed value from the table above; in Paper the level comes from the registered
        // enchantment definition, which a data pack can change.
        return maxLevel;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key.getKey().toUpperCase(Locale.ROOT) + "]";
    }
}
