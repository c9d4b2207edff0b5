/*
 * Creates and recognises crate key items by tagging the item's persistent data container with two
 * plugin-namespaced strings: the crate id and a key id in UUID form. create writes both tags along
 * with the display name, lore, and optional glint and model data. read returns a KeyRef only when
 * both tags are present and the id parses as a UUID. Because identity lives in these tags,
 * renaming the item or changing its lore does not change what read reports.
 */
package link.systemlukas.fortuna.crate;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.util.Messages;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Reads and writes the key item. The crate id and the key id sit in the item's
 * PersistentDataContainer.
 */
public final class KeyItems {

    /** A parsed key item: which crate it opens and its unique id. */
    public record KeyRef(String crate, UUID id) {}

    private final NamespacedKey crateKey;
    private final NamespacedKey idKey;

    /**
     * Both namespaced keys are built from the plugin, so the tags that create writes are the ones
     * that read looks up.
     */
    public KeyItems(JavaPlugin plugin) {
        this.crateKey = new NamespacedKey(plugin, "key_crate");
        this.idKey = new NamespacedKey(plugin, "key_id");
    }

    /** Creates a key item for {@code crate} with the given key id. */
    public ItemStack create(Crate crate, UUID id, Messages messages) {
        // An unrecognised key material falls back to a tripwire hook.
        Material material = Material.matchMaterial(crate.key().material());
        ItemStack stack = new ItemStack(material == null ? Material.TRIPWIRE_HOOK : material);
        ItemMeta meta = stack.getItemMeta();
        TagResolver crateName = Messages.component("crate", Messages.parse(crate.name()));
        // A crate's own key name and lore take precedence. Otherwise the key.name and key.lore
        // message templates are used, and both can use the crate name through the crate
        // placeholder.
        String name = crate.key().name() != null ? crate.key().name() : messages.raw("key.name");
        meta.displayName(Messages.parse(name, crateName));
        List<Component> lore = new ArrayList<>();
        if (crate.key().lore().isEmpty()) {
            lore.addAll(messages.plainList("key.lore", crateName));
        } else {
            crate.key().lore().forEach(l -> lore.add(Messages.parse(l, crateName)));
        }
        meta.lore(lore);
        if (crate.key().glow()) {
            meta.setEnchantmentGlintOverride(true);
        }
        if (crate.key().customModelData() != null) {
            meta.setCustomModelData(crate.key().customModelData());
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(crateKey, PersistentDataType.STRING, crate.id());
        pdc.set(idKey, PersistentDataType.STRING, id.toString());
        stack.setItemMeta(meta);
        return stack;
    }

    /** The {@link KeyRef} if the stack carries a key item, otherwise empty. */
    public Optional<KeyRef> read(ItemStack stack) {
        // Null, air and meta-less stacks cannot carry the tags, so they return empty at once.
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) {
            return Optional.empty();
        }
        PersistentDataContainer pdc = stack.getItemMeta().getPersistentDataContainer();
        String crate = pdc.get(crateKey, PersistentDataType.STRING);
        String id = pdc.get(idKey, PersistentDataType.STRING);
        // A stack that has only one of the two tags does not count as a key.
        if (crate == null || id == null) return Optional.empty();
        try {
            return Optional.of(new KeyRef(crate, UUID.fromString(id)));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
