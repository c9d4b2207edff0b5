// Stand-in for Paper's org.bukkit.inventory.ItemStack API (the real Paper API is not served here).
package org.bukkit.inventory;

import java.util.Objects;

import net.kyori.adventure.translation.Translatable;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A stack of items: a type, an amount and optional meta. Meta goes in and out as copies, so an
 * ItemMeta a caller holds never changes a stack behind its back.
 */
public final class ItemStack implements Translatable, Cloneable {

    private final Material type;
    private int amount;
    /** Null while the stack has no meta; never an empty meta. */
    private BaseItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    /** Reads a stack written by {@link #serializeAsBytes()}; bytes in any other form throw an IllegalArgumentException. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        return ItemBytes.read(bytes);
    }

    /** The stack with its type, amount and whole meta (custom values included) as bytes. */
    public byte[] serializeAsBytes() {
        return ItemBytes.write(this);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta to edit (a fresh one when none is set); null for air, which cannot carry meta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.copyFor(type) : BaseItemMeta.forType(type);
    }

    /** Stores a copy of the meta; null removes it. False for air. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        BaseItemMeta copy = itemMeta == null ? null : ((BaseItemMeta) itemMeta).copyFor(type);
        meta = copy == null || copy.isEmpty() ? null : copy;
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** Same type and same meta; the amount may differ (these stacks merge). */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack c = new ItemStack(type, amount);
        c.meta = meta == null ? null : meta.copyFor(type);
        return c;
    }

    @Override
    public String translationKey() {
        return type.translationKey();
    }

    /** The stored meta itself, for the byte writer. */
    BaseItemMeta meta() {
        return meta;
    }

    /** Sets meta without copying, for the byte reader. */
    void meta(BaseItemMeta meta) {
        this.meta = meta.isEmpty() ? null : meta;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta) + "}";
    }
}
