/*
 * Converts item specs into Bukkit item stacks and back. A spec that carries Base64 bytes is
 * rebuilt from those bytes, and only its amount is adjusted. Any other spec is assembled field by
 * field from material, name, lore, enchantments, flags, unbreakable and custom model data. capture
 * stores a whole stack as Base64 bytes, so a captured spec goes back through the byte branch of
 * build. name falls back to building the item when the spec has no name of its own.
 */
package link.systemlukas.fortuna.crate;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import link.systemlukas.fortuna.config.ItemSpec;
import link.systemlukas.fortuna.util.Messages;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Turns an {@link ItemSpec} into an {@link ItemStack} and back. */
public final class ItemFactory {

    private static final Logger LOG = Logger.getLogger("Fortuna");

    private ItemFactory() {
    }

    /** Builds a fresh stack from the spec. Text placeholders fill names and lore at build time. */
    public static ItemStack build(ItemSpec spec, TagResolver... resolvers) {
        if (spec.data() != null) {
            try {
                ItemStack stack = ItemStack.deserializeBytes(Base64.getDecoder().decode(spec.data()));
                // The amount is clamped to between 1 and the stack's maximum size. For an item
                // that stacks to 16, an amount of 64 becomes 16 and 0 becomes 1.
                stack.setAmount(Math.max(1, Math.min(stack.getMaxStackSize(), spec.amount())));
                return stack;
            } catch (RuntimeException e) {
                // A stored item that cannot be read becomes a barrier instead of throwing
                LOG.warning("Stored item could not be read (" + e.getMessage() + "), using a barrier instead");
                return new ItemStack(Material.BARRIER);
            }
        }
        // An unknown material name makes matchMaterial return null, and a barrier is used instead.
        // In this branch the amount is only raised to at least 1.
        Material material = Material.matchMaterial(spec.material());
        ItemStack stack = new ItemStack(material == null ? Material.BARRIER : material, Math.max(1, spec.amount()));
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return stack;
        if (spec.name() != null) {
            meta.displayName(Messages.parse(spec.name(), resolvers));
        }
        if (!spec.lore().isEmpty()) {
            List<Component> lore = new ArrayList<>();
            spec.lore().forEach(line -> lore.add(Messages.parse(line, resolvers)));
            meta.lore(lore);
        }
        // Enchantment keys are looked up in the minecraft namespace, and unknown keys are skipped.
        // Passing true lets a level go above the enchantment's normal maximum.
        spec.enchantments().forEach((key, level) -> {
            Enchantment enchantment = Enchantment.getByKey(NamespacedKey.minecraft(key));
            if (enchantment != null) {
                meta.addEnchant(enchantment, level, true);
            }
        });
        if (spec.glow()) {
            meta.setEnchantmentGlintOverride(true);
        }
        // Flag names are upper-cased before ItemFlag.valueOf, which throws
        // IllegalArgumentException for a name that matches no flag.
        for (String flag : spec.flags()) {
            meta.addItemFlags(ItemFlag.valueOf(flag.toUpperCase()));
        }
        if (spec.unbreakable()) {
            meta.setUnbreakable(true);
        }
        if (spec.customModelData() != null) {
            meta.setCustomModelData(spec.customModelData());
        }
        stack.setItemMeta(meta);
        return stack;
    }

    /** Captures a stack as a spec that keeps the serialized item. */
    public static ItemSpec capture(ItemStack stack) {
        // Only the material, amount and Base64 bytes carry information here. build reads the bytes
        // first, so the empty name, lore, enchantments and flags never come into play.
        return new ItemSpec(stack.getType().name(), stack.getAmount(), null, List.of(), Map.of(),
                false, List.of(), false, null, Base64.getEncoder().encodeToString(stack.serializeAsBytes()));
    }

    /** The display name of the spec's item. */
    public static Component name(ItemSpec spec) {
        if (spec.name() != null) {
            return Messages.parse(spec.name());
        }
        // Without a spec name, the item is built so that a name stored in serialized bytes can be
        // used. A plain item with no display name gets its translatable vanilla name.
        ItemStack stack = build(spec);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return meta.displayName();
        }
        return Component.translatable(stack.translationKey());
    }
}
