// Stand-in for Paper's item byte format behind org.bukkit.inventory.ItemStack#serializeAsBytes (the real Paper API is not served here).
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * The stand-in's own binary item format: a magic number, the type name, the amount, then every
 * meta field in a fixed order. Texts are UTF-8 with an int length; components are Adventure JSON.
 */
final class ItemBytes {

    private static final int MAGIC = 0x46534931; // "FSI1"
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private ItemBytes() {
    }

    /**
     * Bytes follow only this stub's own layout, unlike Paper, which writes the item as compressed
     * NBT tagged with a data version. Bytes saved by a Paper server therefore fail the magic check
     * in read here.
     */
    static byte[] write(ItemStack stack) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            text(out, stack.getType().name());
            out.writeInt(stack.getAmount());
            BaseItemMeta m = stack.meta();
            out.writeBoolean(m != null);
            if (m != null) writeMeta(out, m);
        } catch (IOException e) {
            throw new UncheckedIOException(e); // a byte array stream does not fail
        }
        return bytes.toByteArray();
    }

    private static void writeMeta(DataOutputStream out, BaseItemMeta m) throws IOException {
        out.writeBoolean(m.displayName != null);
        if (m.displayName != null) text(out, JSON.serialize(m.displayName));
        List<Component> lore = m.lore == null ? List.of() : m.lore;
        out.writeInt(lore.size());
        for (Component line : lore) text(out, JSON.serialize(line));
        out.writeByte(m.glintOverride == null ? 0 : m.glintOverride ? 1 : 2);
        out.writeBoolean(m.customModelData != null);
        if (m.customModelData != null) out.writeInt(m.customModelData);
        out.writeInt(m.enchants.size());
        for (Map.Entry<Enchantment, Integer> e : m.enchants.entrySet()) {
            text(out, e.getKey().getKey().toString());
            out.writeInt(e.getValue());
        }
        out.writeInt(m.flags.size());
        for (ItemFlag f : m.flags) text(out, f.name());
        out.writeBoolean(m.unbreakable);
        PersistentDataContainer pdc = m.pdc;
        out.writeInt(pdc.getKeys().size());
        for (NamespacedKey key : pdc.getKeys()) {
            text(out, key.toString());
            // The stand-in offers three value types; each is tagged so it reads back as the same type.
            if (pdc.has(key, PersistentDataType.STRING)) {
                out.writeByte('S');
                text(out, pdc.get(key, PersistentDataType.STRING));
            } else if (pdc.has(key, PersistentDataType.LONG)) {
                out.writeByte('L');
                out.writeLong(pdc.get(key, PersistentDataType.LONG));
            } else {
                out.writeByte('I');
                out.writeInt(pdc.get(key, PersistentDataType.INTEGER));
            }
        }
        // Only rocket meta writes extra fields in this stub; Paper's bytes keep every item
        // component the item carries.
        out.writeBoolean(m instanceof FireworkItemMeta);
        if (m instanceof FireworkItemMeta f) {
            out.writeInt(f.power);
            out.writeInt(f.effects.size());
            for (FireworkEffect e : f.effects) {
                text(out, e.getType().name());
                colors(out, e.getColors());
                colors(out, e.getFadeColors());
                out.writeBoolean(e.hasFlicker());
                out.writeBoolean(e.hasTrail());
            }
        }
    }

    /**
     * Fields are read straight back in the written order, with no data-version step, unlike Paper,
     * which upgrades items saved by older game versions before building the stack.
     */
    static ItemStack read(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) throw new IllegalArgumentException("not a serialized item");
            String name = text(in);
            Material type = Material.matchMaterial(name);
            if (type == null) throw new IllegalArgumentException("unknown material " + name);
            ItemStack stack = new ItemStack(type, in.readInt());
            if (in.readBoolean()) stack.meta(readMeta(in, type));
            return stack;
        } catch (IOException e) {
            throw new IllegalArgumentException("truncated or damaged item data", e);
        }
    }

    private static BaseItemMeta readMeta(DataInputStream in, Material type) throws IOException {
        BaseItemMeta m = BaseItemMeta.forType(type);
        if (in.readBoolean()) m.displayName = JSON.deserialize(text(in));
        int loreLines = count(in);
        List<Component> lore = new ArrayList<>();
        for (int i = 0; i < loreLines; i++) lore.add(JSON.deserialize(text(in)));
        m.lore(lore);
        int glint = in.readByte();
        m.glintOverride = glint == 0 ? null : glint == 1;
        if (in.readBoolean()) m.customModelData = in.readInt();
        for (int i = count(in); i > 0; i--) {
            String key = text(in);
            Enchantment e = Enchantment.getByKey(NamespacedKey.fromString(key));
            if (e == null) throw new IllegalArgumentException("unknown enchantment " + key);
            m.enchants.put(e, in.readInt());
        }
        for (int i = count(in); i > 0; i--) m.flags.add(ItemFlag.valueOf(text(in)));
        m.unbreakable = in.readBoolean();
        for (int i = count(in); i > 0; i--) {
            NamespacedKey key = NamespacedKey.fromString(text(in));
            switch (in.readByte()) {
                case 'S' -> m.pdc.set(key, PersistentDataType.STRING, text(in));
                case 'L' -> m.pdc.set(key, PersistentDataType.LONG, in.readLong());
                case 'I' -> m.pdc.set(key, PersistentDataType.INTEGER, in.readInt());
                default -> throw new IllegalArgumentException("unknown value type for " + key);
            }
        }
        if (in.readBoolean()) {
            if (!(m instanceof FireworkItemMeta f)) throw new IllegalArgumentException("firework data on " + type);
            f.power = in.readInt();
            for (int i = count(in); i > 0; i--) {
                FireworkEffect.Builder b = FireworkEffect.builder().with(FireworkEffect.Type.valueOf(text(in)));
                b.withColor(readColors(in));
                b.withFade(readColors(in));
                if (in.readBoolean()) b.withFlicker();
                if (in.readBoolean()) b.withTrail();
                f.effects.add(b.build());
            }
        }
        return m;
    }

    private static void colors(DataOutputStream out, List<Color> colors) throws IOException {
        out.writeInt(colors.size());
        for (Color c : colors) out.writeInt(c.asARGB());
    }

    private static Color[] readColors(DataInputStream in) throws IOException {
        Color[] colors = new Color[count(in)];
        for (int i = 0; i < colors.length; i++) colors[i] = Color.fromARGB(in.readInt());
        return colors;
    }

    private static void text(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String text(DataInputStream in) throws IOException {
        byte[] b = new byte[count(in)];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** A length or count; one larger than the bytes left can only come from damaged data. */
    private static int count(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > in.available()) throw new IllegalArgumentException("damaged item data (count " + n + ")");
        return n;
    }
}
