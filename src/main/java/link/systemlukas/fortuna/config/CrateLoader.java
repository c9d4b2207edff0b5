/*
 * Reads the crates section of a Bukkit YAML configuration into Crate records, checking each field,
 * and writes crates back out as YAML. load walks the crate ids in turn and passes each one to
 * crate, which calls look for the visual settings and reward for each reward entry. Every problem
 * goes into one shared Problems collector, and the collected errors and warnings come back in the
 * LoadResult beside the map. Most bad fields are reported and replaced by a default, while a crate
 * or reward that cannot be used is left out of the result. write uses the same keys load reads and
 * leaves out several values that load would fill in by default anyway.
 */
package link.systemlukas.fortuna.config;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import link.systemlukas.fortuna.logic.PityRule;
import link.systemlukas.fortuna.util.Particles;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/** The crates part of the configuration model: parsing, validation and YAML output. */
public final class CrateLoader {

    /**
     * Crate and reward ids are 1 to 24 characters of lowercase letters, digits, underscore or
     * hyphen, so "gold_crate" passes while "Gold" or a 25 character id is rejected.
     */
    public static final Pattern ID = Pattern.compile("[a-z0-9_-]{1,24}");

    private CrateLoader() {}

    /**
     * Rarities must already be loaded, since pity rules and rewards look up rarity ids in this
     * map. A missing crates section is only a warning and yields an empty map.
     */
    public static LoadResult<Map<String, Crate>> load(FileConfiguration file, Map<String, Rarity> rarities, String defaultKeyMaterial,
                                                      boolean defaultKeyGlow) {
        Problems p = new Problems();
        // LinkedHashMap keeps crates in the order the section yields their ids.
        Map<String, Crate> out = new LinkedHashMap<>();
        ConfigurationSection root = file.getConfigurationSection("crates");
        if (root == null) {
            p.warn("crates", "no crates defined");
            return new LoadResult<>(out, List.copyOf(p.errors), List.copyOf(p.warnings));
        }
        // getKeys(false) gives only the direct children, so each key is one crate id; an entry
        // that is not a section or has a bad id is reported and skipped, and the remaining crates
        // still load.
        for (String id : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(id);
            String path = "crates." + id;
            if (s == null) {
                p.error(path, "must be a section");
                continue;
            }
            if (!ID.matcher(id).matches()) {
                p.error(path, "crate ids may only contain a-z, 0-9, _ and - (max 24 characters)");
                continue;
            }
            // crate returns null when the crate has no usable reward, and then nothing is stored
            // for this id.
            Crate crate = crate(id, s, path, rarities, defaultKeyMaterial, defaultKeyGlow, p);
            if (crate != null) out.put(id, crate);
        }
        return new LoadResult<>(out, List.copyOf(p.errors), List.copyOf(p.warnings));
    }

    /**
     * Builds one crate and reports each problem under a path such as crates.<id>.animation. Only
     * an empty reward list makes it return null; other errors leave a default in place and the
     * crate is still built, though those errors make the LoadResult not ok.
     */
    private static Crate crate(String id, ConfigurationSection s, String path, Map<String, Rarity> rarities,
                               String defaultKeyMaterial, boolean defaultKeyGlow, Problems p) {
        Crate.AnimationType anim = Crate.AnimationType.ROULETTE;
        try {
            // The value is uppercased first, so "wheel" selects WHEEL; an unknown name leaves
            // ROULETTE in place after the error is recorded.
            anim = Crate.AnimationType.valueOf(s.getString("animation", "ROULETTE").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            p.error(path + ".animation", "must be ROULETTE, WHEEL or INSTANT");
        }

        String block = s.getString("block", "ENDER_CHEST");
        // The block name is only checked here; the string is stored as written, not converted to a
        // canonical material name.
        p.material(path + ".block", block);

        ConfigurationSection k = s.getConfigurationSection("key");
        // What the key section leaves out comes from defaultKeyMaterial and defaultKeyGlow
        // (keys.material and keys.glow in config.yml).
        String keyMat = k == null ? defaultKeyMaterial : k.getString("material", defaultKeyMaterial);
        // As with the block, this only validates; keyMat goes into the KeySpec unchanged.
        p.material(path + ".key.material", keyMat);
        // Without a key section the key has no name, no lore and the default glow;
        // custom-model-data stays null unless the key section contains it.
        Crate.KeySpec key = new Crate.KeySpec(keyMat,
                k == null ? null : k.getString("name"),
                k == null ? List.of() : k.getStringList("lore"),
                k == null ? defaultKeyGlow : k.getBoolean("glow", defaultKeyGlow),
                k != null && k.contains("custom-model-data") ? k.getInt("custom-model-data") : null);

        List<Crate.ModelPart> model = new ArrayList<>();
        int mi = 0;
        // Each model entry is a raw map; mi counts every entry, rejected ones included, so the
        // index in the reported path matches the position in the list.
        for (Map<?, ?> m : s.getMapList("model")) {
            String mp = path + ".model[" + mi++ + "]";
            // A missing type means ITEM, and the value is uppercased so "block" is accepted.
            String type = String.valueOf(m.get("type") == null ? "ITEM" : m.get("type")).toUpperCase(Locale.ROOT);
            String mat = ItemSpecs.str(m.get("material"));
            if (!type.equals("ITEM") && !type.equals("BLOCK")) {
                p.error(mp + ".type", "must be ITEM or BLOCK");
                continue;
            }
            // BLOCK parts need a material that resolves and that Problems.isBlock accepts, while
            // ITEM parts need a material that p.material does not return null for. A rejected part
            // is reported and left out, and the rest of the model still loads.
            if (type.equals("BLOCK")
                    ? mat == null || Material.matchMaterial(mat) == null || !Problems.isBlock(Material.matchMaterial(mat))
                    : p.material(mp + ".material", mat) == null) {
                p.error(mp + ".material", "'" + mat + "' is not valid for a " + type + " display");
                continue;
            }
            // The offset is used only when it is a list of exactly three elements; otherwise the
            // part sits at (0, 1.2, 0). Elements that are not numbers become 0 through num.
            List<?> off = m.get("offset") instanceof List<?> l && l.size() == 3
                    ? l : List.of(0.0, 1.2, 0.0);
            // Defaults: scale 0.6, spin on unless it is literally false, speed 1.0 clamped to
            // -1.5..1.5, bob 0 clamped to 0..0.5. For example, speed 4 becomes 1.5 and bob -1
            // becomes 0. The material is stored by its enum name.
            model.add(new Crate.ModelPart(type.equals("BLOCK"), Material.matchMaterial(mat).name(),
                    num(off.get(0)), num(off.get(1)), num(off.get(2)),
                    m.get("scale") instanceof Number n ? n.floatValue() : 0.6F,
                    !Boolean.FALSE.equals(m.get("spin")),
                    clamp(m.get("speed") instanceof Number n ? n.floatValue() : 1.0F, -1.5F, 1.5F),
                    clamp(m.get("bob") instanceof Number n ? n.floatValue() : 0.0F, 0F, 0.5F)));
        }

        // Pity stays OFF with an empty rarity id unless the section enables it and both checks
        // below pass.
        PityRule pity = PityRule.OFF;
        String pityRarity = "";
        ConfigurationSection ps = s.getConfigurationSection("pity");
        if (ps != null && ps.getBoolean("enabled", false)) {
            // Rarity ids are matched in lowercase, so "Epic" finds "epic"; a missing min-rarity
            // looks up "" and is reported as unknown.
            Rarity min = rarities.get(ps.getString("min-rarity", "").toLowerCase(Locale.ROOT));
            // The threshold defaults to 30 and must be at least 2. The rule stores the rarity's
            // rank, while pityRarity keeps the id for write.
            int threshold = ps.getInt("threshold", 30);
            if (min == null) {
                p.error(path + ".pity.min-rarity", "unknown rarity '" + ps.getString("min-rarity")
                        + "' (known: " + String.join(", ", rarities.keySet()) + ")");
            } else if (threshold < 2) {
                p.error(path + ".pity.threshold", "must be at least 2");
            } else {
                pity = new PityRule(true, threshold, min.rank());
                pityRarity = min.id();
            }
        }

        List<Reward> rewards = new ArrayList<>();
        ConfigurationSection rs = s.getConfigurationSection("rewards");
        if (rs != null) {
            // Each reward is parsed on its own; rejected rewards are reported and dropped.
            for (String rid : rs.getKeys(false)) {
                Reward r = reward(rid, rs.getConfigurationSection(rid), path + ".rewards." + rid, rarities, p);
                if (r != null) rewards.add(r);
            }
        }
        // A crate with no valid reward is left out of the result entirely.
        if (rewards.isEmpty()) {
            p.error(path + ".rewards", "a crate needs at least one valid reward");
            return null;
        }
        // pity is reassigned above, so it is not effectively final; this copy lets the lambda
        // below capture it.
        PityRule rule = pity;
        // An enabled pity rule that no reward can satisfy is reported, but the crate is still
        // returned with the rule in place.
        if (rule.enabled() && rewards.stream().noneMatch(r -> rule.qualifies(r.rank()))) {
            p.error(path + ".pity", "no reward of the pity rarity (or better) exists, the guarantee could never be met");
        }

        // The crate's display name defaults to its id.
        return new Crate(id, s.getString("name", id), anim, block, key,
                s.getStringList("hologram"), model, pity, pityRarity, rewards,
                look(s.getConfigurationSection("look"), path + ".look", p));
    }

    /**
     * Keeps v within [lo, hi]; for example, clamp(2, -1.5, 1.5) gives 1.5.
     */
    private static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Without a look section the crate gets Crate.Look.DEFAULT, which writeLook skips, so such a
     * crate is saved without a look section.
     */
    private static Crate.Look look(ConfigurationSection l, String path, Problems p) {
        if (l == null) return Crate.Look.DEFAULT;
        Integer background = null;
        if (l.contains("hologram-background")) {
            String hex = l.getString("hologram-background", "");
            if (!hex.matches("#[0-9a-fA-F]{6}")) {
                p.error(path + ".hologram-background", "must look like #1a1208");
            } else {
                // Opacity defaults to 140 and is clamped to 0..255, then packed as the alpha byte
                // above the RGB bits: "#1a1208" with opacity 140 gives 0x8C1A1208. A malformed hex
                // string leaves background null.
                int alpha = Math.max(0, Math.min(255, l.getInt("hologram-opacity", 140)));
                background = (alpha << 24) | Integer.parseInt(hex.substring(1), 16);
            }
        }

        String top = null, bottom = null;
        // pointer must be a list of exactly two materials. Each entry that p.material returns null
        // for becomes null on its own, and writeLook saves the pointer only when both are set.
        if (l.isList("pointer")) {
            List<String> ptr = l.getStringList("pointer");
            if (ptr.size() != 2) {
                p.error(path + ".pointer", "must be a list of two materials: [top, bottom]");
            } else {
                top = p.material(path + ".pointer[0]", ptr.get(0)) == null ? null : ptr.get(0);
                bottom = p.material(path + ".pointer[1]", ptr.get(1)) == null ? null : ptr.get(1);
            }
        }

        String accent = l.getString("accent");
        // An accent for which p.material returns null is dropped to null.
        if (accent != null && p.material(path + ".accent", accent) == null) accent = null;

        String sound = l.getString("open-sound");
        // "none" is kept as is; anything else must be a namespaced lowercase key such as
        // minecraft:block.note_block.bell, otherwise it is reported and cleared.
        if (sound != null && !sound.equals("none") && !sound.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            p.error(path + ".open-sound", "must be a sound key such as minecraft:block.beacon.activate or none");
            sound = null;
        }

        List<Crate.Ambient> ambient = new ArrayList<>();
        int i = 0;
        // Ambient entries are checked one at a time. An unknown particle skips only that entry,
        // and i keeps counting so paths match list positions.
        for (Map<?, ?> m : l.getMapList("ambient")) {
            String ap = path + ".ambient[" + i++ + "]";
            String particle = ItemSpecs.str(m.get("particle"));
            if (particle == null || !Particles.exists(particle)) {
                p.error(ap + ".particle", "unknown particle '" + particle
                        + "' (for example FLAME, WAX_ON, END_ROD, LAVA)");
                continue;
            }
            // Bounds: count 1..40 (default 2), spread 0..3 (default 0.4) and every 5..200 (default
            // 20); height is not clamped (default 1.2). For example, count 100 becomes 40 and
            // every 1 becomes 5. The particle name is stored uppercased.
            int count = m.get("count") instanceof Number n ? Math.max(1, Math.min(40, n.intValue())) : 2;
            double spread = m.get("spread") instanceof Number n ? Math.max(0, Math.min(3, n.doubleValue())) : 0.4;
            double height = m.get("height") instanceof Number n ? n.doubleValue() : 1.2;
            int every = m.get("every") instanceof Number n ? Math.max(5, Math.min(200, n.intValue())) : 20;
            ambient.add(new Crate.Ambient(particle.toUpperCase(Locale.ROOT), count, spread, height, every));
        }

        // open-pitch defaults to 1.0 and is clamped to 0.5..2.0; reveal-item defaults to true.
        return new Crate.Look(l.getString("tagline"), background, top, bottom, accent, sound,
                (float) Math.max(0.5, Math.min(2.0, l.getDouble("open-pitch", 1.0))),
                l.getBoolean("reveal-item", true), ambient);
    }

    private static double num(Object o) {
        return o instanceof Number n ? n.doubleValue() : 0;
    }

    /**
     * Returns null after reporting when the entry is not a section, has a bad id, names an unknown
     * rarity, has a weight outside (0, 1000000] or gives nothing. Item, money and xp problems on
     * their own are reported without rejecting the reward.
     */
    private static Reward reward(String id, ConfigurationSection s, String path, Map<String, Rarity> rarities, Problems p) {
        if (s == null) {
            p.error(path, "must be a section");
            return null;
        }
        if (!ID.matcher(id).matches()) {
            p.error(path, "reward ids may only contain a-z, 0-9, _ and -");
            return null;
        }
        Rarity rarity = rarities.get(s.getString("rarity", "").toLowerCase(Locale.ROOT));
        if (rarity == null) {
            p.error(path + ".rarity", "unknown rarity '" + s.getString("rarity")
                    + "' (known: " + String.join(", ", rarities.keySet()) + ")");
            return null;
        }
        double weight = s.getDouble("weight", 1.0);
        // Written as !(weight > 0) so that NaN fails as well as 0 and negatives; 1000000 itself is
        // accepted.
        if (!(weight > 0) || weight > 1_000_000) {
            p.error(path + ".weight", "must be greater than 0 (and at most 1000000)");
            return null;
        }

        List<ItemSpec> items = new ArrayList<>();
        int i = 0;
        // Invalid item entries are dropped after reporting; i counts every entry so paths match
        // list positions.
        for (Map<?, ?> m : s.getMapList("items")) {
            ItemSpec spec = ItemSpecs.parse(m, path + ".items[" + i++ + "]", p);
            if (spec != null) items.add(spec);
        }
        ItemSpec display = null;
        ConfigurationSection ds = s.getConfigurationSection("display");
        // The display section is flattened to its direct values and parsed like an item entry.
        if (ds != null) display = ItemSpecs.parse(ds.getValues(false), path + ".display", p);

        BigDecimal money = BigDecimal.ZERO;
        if (s.contains("money")) {
            try {
                // Money is read as a string into BigDecimal, so "12.50" keeps its exact decimal
                // value; an unparsable string is reported and leaves zero.
                money = new BigDecimal(s.getString("money", "0"));
            } catch (NumberFormatException e) {
                p.error(path + ".money", "not a number");
            }
            // A negative amount is reported but kept in the reward.
            if (money.signum() < 0) p.error(path + ".money", "must not be negative");
        }
        int xp = s.getInt("xp", 0);
        int levels = s.getInt("xp-levels", 0);
        // xp and xp-levels default to 0; a negative value in either is reported under the .xp
        // path.
        if (xp < 0 || levels < 0) p.error(path + ".xp", "must not be negative");

        List<String> commands = s.getStringList("commands");
        List<String> permissions = s.getStringList("permissions");
        // A reward counts as giving something if it has any items, non-zero money, xp, levels,
        // commands or permissions. Money that failed to parse counts as zero here.
        if (items.isEmpty() && money.signum() == 0 && xp == 0 && levels == 0 && commands.isEmpty() && permissions.isEmpty()) {
            p.error(path, "gives nothing (add items, money, xp, commands or permissions)");
            return null;
        }
        return new Reward(id, rarity.id(), rarity.rank(), weight, s.getString("name"), display,
                items, money, xp, levels, commands, permissions);
    }

    /**
     * Writes look settings under prefix b. A look equal to Crate.Look.DEFAULT writes nothing,
     * which matches look returning DEFAULT when the section is absent.
     */
    private static void writeLook(YamlConfiguration y, String b, Crate.Look l) {
        if (l.equals(Crate.Look.DEFAULT)) return;
        if (l.tagline() != null) y.set(b + "tagline", l.tagline());
        if (l.hologramBackground() != null) {
            // Splits the packed ARGB value back into hex and opacity: 0x8C1A1208 writes "#1a1208"
            // and 140. The unsigned shift matters because an alpha above 127 makes the int
            // negative.
            y.set(b + "hologram-background", String.format("#%06x", l.hologramBackground() & 0xFFFFFF));
            y.set(b + "hologram-opacity", l.hologramBackground() >>> 24);
        }
        if (l.pointerTop() != null && l.pointerBottom() != null) {
            y.set(b + "pointer", List.of(l.pointerTop(), l.pointerBottom()));
        }
        if (l.accent() != null) y.set(b + "accent", l.accent());
        // open-pitch is written only together with a sound.
        if (l.openSound() != null) {
            y.set(b + "open-sound", l.openSound());
            y.set(b + "open-pitch", (double) l.openPitch());
        }
        y.set(b + "reveal-item", l.revealItem());
        if (!l.ambient().isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Crate.Ambient a : l.ambient()) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("particle", a.particle());
                m.put("count", a.count());
                m.put("spread", a.spread());
                m.put("height", a.height());
                m.put("every", a.every());
                list.add(m);
            }
            y.set(b + "ambient", list);
        }
    }

    /** Serializes all crates back to YAML. */
    public static String write(Map<String, Crate> crates) {
        // One YamlConfiguration collects every crate, with keys built as dotted paths under
        // crates.<id>.
        YamlConfiguration y = new YamlConfiguration();
        crates.forEach((id, c) -> {
            String b = "crates." + id + ".";
            y.set(b + "name", c.name());
            y.set(b + "animation", c.animation().name());
            y.set(b + "block", c.blockMaterial());
            y.set(b + "key.material", c.key().material());
            if (c.key().name() != null) y.set(b + "key.name", c.key().name());
            if (!c.key().lore().isEmpty()) y.set(b + "key.lore", c.key().lore());
            y.set(b + "key.glow", c.key().glow());
            if (c.key().customModelData() != null) y.set(b + "key.custom-model-data", c.key().customModelData());
            if (!c.hologram().isEmpty()) y.set(b + "hologram", c.hologram());
            // Model parts are written as a list of maps in the shape they are parsed from. speed
            // and bob are left out at their defaults 1.0 and 0.0, which load restores.
            if (!c.model().isEmpty()) {
                List<Map<String, Object>> parts = new ArrayList<>();
                for (Crate.ModelPart mp : c.model()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("type", mp.block() ? "BLOCK" : "ITEM");
                    m.put("material", mp.material());
                    m.put("offset", List.of(mp.x(), mp.y(), mp.z()));
                    m.put("scale", (double) mp.scale());
                    m.put("spin", mp.spin());
                    if (mp.speed() != 1.0F) m.put("speed", (double) mp.speed());
                    if (mp.bob() != 0.0F) m.put("bob", (double) mp.bob());
                    parts.add(m);
                }
                y.set(b + "model", parts);
            }
            writeLook(y, b + "look.", c.look());
            // pity.enabled is always written; threshold and min-rarity are written only for an
            // enabled rule, using the stored rarity id rather than the rank.
            y.set(b + "pity.enabled", c.pity().enabled());
            if (c.pity().enabled()) {
                y.set(b + "pity.threshold", c.pity().threshold());
                y.set(b + "pity.min-rarity", c.pityRarity());
            }
            for (Reward r : c.rewards()) {
                String rb = b + "rewards." + r.id() + ".";
                y.set(rb + "rarity", r.rarity());
                y.set(rb + "weight", r.weight());
                if (r.name() != null) y.set(rb + "name", r.name());
                if (r.display() != null) y.set(rb + "display", ItemSpecs.toMap(r.display()));
                if (!r.items().isEmpty()) y.set(rb + "items", r.items().stream().map(ItemSpecs::toMap).toList());
                // toPlainString avoids exponent notation, so 1E+3 is saved as 1000; money is
                // written only when positive.
                if (r.hasMoney()) y.set(rb + "money", r.money().toPlainString());
                // xp and xp-levels are written only when positive, and load reads their absence as
                // 0.
                if (r.xp() > 0) y.set(rb + "xp", r.xp());
                if (r.xpLevels() > 0) y.set(rb + "xp-levels", r.xpLevels());
                if (!r.commands().isEmpty()) y.set(rb + "commands", r.commands());
                if (!r.permissions().isEmpty()) y.set(rb + "permissions", r.permissions());
            }
        });
        return y.saveToString();
    }
}
