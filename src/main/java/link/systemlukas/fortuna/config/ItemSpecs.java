/*
 * Turns one item entry, given as a raw map from the configuration, into an ItemSpec, and turns an
 * ItemSpec back into such a map. parse reports problems to the shared Problems collector and
 * returns null when the entry has neither data nor a material, when data is not Base64, or when
 * the material is rejected; other bad fields are reported and defaulted. str and strings normalize
 * loose YAML values and are also used by CrateLoader.
 */
package link.systemlukas.fortuna.config;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;

/** Converts an item entry of the configuration into the internal representation, and vice versa. */
final class ItemSpecs {

    private ItemSpecs() {}

    static ItemSpec parse(Map<?, ?> m, String path, Problems p) {
        // An entry that carries data is only checked to decode as Base64, and its material is
        // taken as written without the p.material check.
        String data = str(m.get("data"));
        String material = str(m.get("material"));
        if (data == null && material == null) {
            p.error(path, "needs a 'material' (or 'data' written by the editor)");
            return null;
        }
        if (data != null) {
            try {
                Base64.getDecoder().decode(data);
            } catch (IllegalArgumentException e) {
                p.error(path + ".data", "is not valid Base64");
                return null;
            }
        } else {
            Material mat = p.material(path + ".material", material);
            if (mat == null) return null;
            material = mat.name();
        }

        int amount = m.get("amount") instanceof Number n ? n.intValue() : 1;
        // 2304 is 64 times 36; an amount outside 1..2304 is reported and falls back to 1.
        if (amount < 1 || amount > 64 * 36) {
            p.error(path + ".amount", "must be between 1 and 2304");
            amount = 1;
        }

        Map<String, Integer> ench = new LinkedHashMap<>();
        // Enchantment names are lowercased; a non-numeric level is reported and that enchantment
        // is not added.
        if (m.get("enchantments") instanceof Map<?, ?> em) {
            em.forEach((k, v) -> {
                if (v instanceof Number n) ench.put(String.valueOf(k).toLowerCase(), n.intValue());
                else p.error(path + ".enchantments." + k, "level must be a number");
            });
        }
        List<String> flags = strings(m.get("flags"));
        // Each flag name is checked against the ItemFlag constants after uppercasing.
        for (String f : flags) {
            try {
                ItemFlag.valueOf(f.toUpperCase());
            } catch (IllegalArgumentException e) {
                p.error(path + ".flags", "'" + f + "' is not an item flag");
            }
        }

        Integer cmd = m.get("custom-model-data") instanceof Number n ? n.intValue() : null;
        // glow and unbreakable are on only for a literal boolean true, so a quoted "true" leaves
        // them off.
        return new ItemSpec(material, amount, str(m.get("name")), strings(m.get("lore")),
                ench, Boolean.TRUE.equals(m.get("glow")), flags,
                Boolean.TRUE.equals(m.get("unbreakable")), cmd, data);
    }

    static Map<String, Object> toMap(ItemSpec s) {
        Map<String, Object> m = new LinkedHashMap<>();
        // An entry with data is written as its material, amount and data only.
        if (s.data() != null) {
            m.put("material", s.material());
            m.put("amount", s.amount());
            m.put("data", s.data());
            return m;
        }
        m.put("material", s.material());
        // Default values such as amount 1 or empty lore are left out, and parse refills them.
        if (s.amount() != 1) m.put("amount", s.amount());
        if (s.name() != null) m.put("name", s.name());
        if (!s.lore().isEmpty()) m.put("lore", new ArrayList<>(s.lore()));
        if (!s.enchantments().isEmpty()) m.put("enchantments", new LinkedHashMap<>(s.enchantments()));
        if (s.glow()) m.put("glow", true);
        if (!s.flags().isEmpty()) m.put("flags", new ArrayList<>(s.flags()));
        if (s.unbreakable()) m.put("unbreakable", true);
        if (s.customModelData() != null) m.put("custom-model-data", s.customModelData());
        return m;
    }

    static String str(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * A list yields each element as a string, a single value gives a one-element list and null
     * gives an empty list, so lore: "Shiny" becomes ["Shiny"].
     */
    static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) {
            l.forEach(e -> out.add(String.valueOf(e)));
        } else if (o != null) out.add(o.toString());
        return out;
    }
}
