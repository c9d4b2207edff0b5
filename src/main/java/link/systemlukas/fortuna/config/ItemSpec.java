package link.systemlukas.fortuna.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An item as written in crates.yml. Either the plain fields describe it, or {@code data} holds the
 * whole item serialized by the editor, in which case only material and amount are used besides it.
 *
 * @param material        material name, canonical unless the item comes from {@code data}
 * @param amount          stack size
 * @param name            MiniMessage display name, or null for the vanilla name
 * @param lore            MiniMessage lore lines
 * @param enchantments    lower-case enchantment key to level, in file order
 * @param glow            forces the enchantment glint
 * @param flags           item flag names as written; unknown ones were reported when loading
 * @param unbreakable     whether the item never breaks
 * @param customModelData resource-pack model id, or null
 * @param data            Base64 of the serialized item, or null
 */
public record ItemSpec(String material, int amount, String name, List<String> lore,
                       Map<String, Integer> enchantments, boolean glow, List<String> flags,
                       boolean unbreakable, Integer customModelData, String data) {

    /**
     * The collections are copied so the record stays immutable. The map keeps its order, so the
     * enchantments are written back to crates.yml as they were read.
     */
    public ItemSpec {
        lore = List.copyOf(lore);
        enchantments = Collections.unmodifiableMap(new LinkedHashMap<>(enchantments));
        flags = List.copyOf(flags);
    }
}
