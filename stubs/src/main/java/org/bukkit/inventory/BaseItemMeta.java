// Stand-in for Paper's item meta implementation behind org.bukkit.inventory.meta.ItemMeta (the real Paper API is not served here).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * The meta every item type has. Not final: {@link FireworkItemMeta} adds the rocket's fields, so
 * a rocket's meta is both an ItemMeta and a FireworkMeta.
 */
class BaseItemMeta implements ItemMeta {

    Component displayName;
    List<Component> lore;
    Boolean glintOverride;
    Integer customModelData;
    final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    boolean unbreakable;
    PersistentDataContainer pdc = new PersistentDataContainer();

    /** A fresh, empty meta of the kind the item type uses. */
    static BaseItemMeta forType(Material type) {
        return type == Material.FIREWORK_ROCKET ? new FireworkItemMeta() : new BaseItemMeta();
    }

    /**
     * A deep copy in the kind of meta the given type uses: the common fields always carry over,
     * the rocket's fields only from rocket meta to rocket meta.
     */
    BaseItemMeta copyFor(Material type) {
        BaseItemMeta m = forType(type);
        m.displayName = displayName;
        m.lore = lore;
        m.glintOverride = glintOverride;
        m.customModelData = customModelData;
        m.enchants.putAll(enchants);
        m.flags.addAll(flags);
        m.unbreakable = unbreakable;
        m.pdc = pdc.copy();
        copyExtraTo(m);
        return m;
    }

    /** Hook for subclasses to copy their own fields; lists and components are immutable, so sharing them is safe. */
    void copyExtraTo(BaseItemMeta target) {
    }

    /** True when nothing is set, which makes an item count as having no meta. */
    boolean isEmpty() {
        return displayName == null && lore == null && glintOverride == null && customModelData == null
                && enchants.isEmpty() && flags.isEmpty() && !unbreakable && pdc.isEmpty();
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component name) {
        this.displayName = name;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : List.copyOf(lore);
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    @Override
    public void setCustomModelData(Integer data) {
        this.customModelData = data;
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < 1 || level > enchantment.getMaxLevel())) return false;
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public void addItemFlags(ItemFlag... flags) {
        Collections.addAll(this.flags, flags);
    }

    @Override
    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && sameAs((BaseItemMeta) o);
    }

    boolean sameAs(BaseItemMeta m) {
        return Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore)
                && Objects.equals(m.glintOverride, glintOverride) && Objects.equals(m.customModelData, customModelData)
                && m.enchants.equals(enchants) && m.flags.equals(flags) && m.unbreakable == unbreakable
                && m.pdc.equals(pdc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, glintOverride, customModelData, enchants, flags, unbreakable, pdc);
    }

    /** Readable form with names as plain text, for the stand-in server's output. */
    @Override
    public String toString() {
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        StringBuilder b = new StringBuilder("meta{");
        if (displayName != null) b.append("name=").append(plain.serialize(displayName)).append(", ");
        if (lore != null) b.append("lore=").append(lore.stream().map(plain::serialize).toList()).append(", ");
        if (glintOverride != null) b.append("glint=").append(glintOverride).append(", ");
        if (customModelData != null) b.append("model=").append(customModelData).append(", ");
        if (!enchants.isEmpty()) b.append("enchants=").append(enchants).append(", ");
        if (!flags.isEmpty()) b.append("flags=").append(flags).append(", ");
        if (unbreakable) b.append("unbreakable, ");
        if (!pdc.isEmpty()) b.append(pdc).append(", ");
        extraString(b);
        if (b.length() > 5) b.setLength(b.length() - 2);
        return b.append('}').toString();
    }

    void extraString(StringBuilder b) {
    }
}
