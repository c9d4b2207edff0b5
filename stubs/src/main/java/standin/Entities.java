// Stand-in server: the spawnable non-player entities (displays, interaction hit box, firework, dropped item).
package standin;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Each entity keeps what its getters and the `entities` verb read back. How a display looks is the
 * client's to draw, so the stand-in keeps none of it: those setters take the value and drop it.
 */
final class Entities {
    private Entities() {
    }

    /** Creates (not yet adds) an entity of the requested API type. */
    @SuppressWarnings("unchecked")
    static <T extends Entity> T create(StandinServer server, Location at, Class<T> type) {
        UUID id = UUID.randomUUID();
        EntityImpl e;
        // Paper can spawn nearly every entity type, but only these six API types are built here;
        // any other type throws.
        if (type == Interaction.class) e = new InteractionImpl(server, id, at);
        else if (type == TextDisplay.class) e = new TextDisplayImpl(server, id, at);
        else if (type == ItemDisplay.class) e = new ItemDisplayImpl(server, id, at);
        else if (type == BlockDisplay.class) e = new BlockDisplayImpl(server, id, at);
        else if (type == Firework.class) e = new FireworkImpl(server, id, at);
        else if (type == Item.class) e = new ItemImpl(server, id, at, new ItemStack(Material.STONE));
        else throw new IllegalArgumentException("the stand-in world cannot spawn " + type.getName());
        return (T) e;
    }

    abstract static class DisplayImpl extends EntityImpl implements Display {
        private volatile Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(),
                new Vector3f(1, 1, 1), new Quaternionf());

        DisplayImpl(StandinServer server, UUID id, Location at) {
            super(server, id, at);
        }

        @Override
        public void setBillboard(Billboard billboard) {
        }

        @Override
        public void setViewRange(float range) {
        }

        @Override
        public void setBrightness(Brightness brightness) {
        }

        @Override
        public void setTransformation(Transformation transformation) {
            this.transformation = transformation;
        }

        @Override
        public Transformation getTransformation() {
            return transformation;
        }

        @Override
        public void setInterpolationDuration(int ticks) {
        }

        @Override
        public void setInterpolationDelay(int ticks) {
        }

        @Override
        public void setGlowColorOverride(Color color) {
        }
    }

    static final class TextDisplayImpl extends DisplayImpl implements TextDisplay {
        private volatile Component text = Component.empty();

        TextDisplayImpl(StandinServer server, UUID id, Location at) {
            super(server, id, at);
        }

        @Override
        String kind() {
            return "text_display";
        }

        @Override
        String details() {
            return "\"" + Output.plain(text).replace("\n", " / ") + "\"";
        }

        @Override
        public void text(Component text) {
            this.text = text == null ? Component.empty() : text;
        }

        @Override
        public void setBackgroundColor(Color color) {
        }

        @Override
        public void setShadowed(boolean shadowed) {
        }
    }

    static final class ItemDisplayImpl extends DisplayImpl implements ItemDisplay {
        private volatile ItemStack item;

        ItemDisplayImpl(StandinServer server, UUID id, Location at) {
            super(server, id, at);
        }

        @Override
        String kind() {
            return "item_display";
        }

        @Override
        String details() {
            return item == null ? "empty" : Items.describe(item);
        }

        @Override
        public void setItemStack(ItemStack item) {
            this.item = item == null ? null : item.clone();
        }
    }

    static final class BlockDisplayImpl extends DisplayImpl implements BlockDisplay {
        private volatile BlockData block;

        BlockDisplayImpl(StandinServer server, UUID id, Location at) {
            super(server, id, at);
        }

        @Override
        String kind() {
            return "block_display";
        }

        @Override
        String details() {
            return block == null ? "AIR" : block.getMaterial().name();
        }

        @Override
        public void setBlock(BlockData block) {
            this.block = block;
        }
    }

    static final class InteractionImpl extends EntityImpl implements Interaction {
        private volatile float width = 1.0f;
        private volatile float height = 1.0f;
        private volatile boolean responsive;

        InteractionImpl(StandinServer server, UUID id, Location at) {
            super(server, id, at);
        }

        @Override
        String kind() {
            return "interaction";
        }

        @Override
        String details() {
            return String.format(Locale.ROOT, "width %.2f height %.2f%s", width, height,
                    responsive ? " responsive" : "");
        }

        /** The box is centred on the location horizontally and rises {@code height} from it. */
        boolean covers(double x, double y, double z) {
            Location l = getLocation();
            double half = width / 2.0;
            return Math.abs(x - l.getX()) <= half && Math.abs(z - l.getZ()) <= half
                    && y >= l.getY() && y <= l.getY() + height;
        }

        @Override
        public void setInteractionWidth(float width) {
            this.width = width;
        }

        @Override
        public void setInteractionHeight(float height) {
            this.height = height;
        }

        @Override
        public void setResponsive(boolean responsive) {
            this.responsive = responsive;
        }
    }

    /** Flies for a while, then bursts: it removes itself after a lifetime that grows with its power. */
    static final class FireworkImpl extends EntityImpl implements Firework {
        /** Kept inside a rocket stack: the stack stores and hands out copies of its meta. */
        private final ItemStack rocket = new ItemStack(Material.FIREWORK_ROCKET);
        private volatile int age;

        FireworkImpl(StandinServer server, UUID id, Location at) {
            super(server, id, at);
        }

        @Override
        void added() {
            super.added();
            // Power is usually set right after spawning, so the lifetime is checked every tick:
            // about 10 ticks per power level, plus a little.
            server.tasks().schedule(null, this, t -> {
                // In vanilla Minecraft the extra ticks on top of 10 per power level are random;
                // here they are a fixed 6, so power 1 bursts at age 26 (10 × 2 + 6) and power 0 at
                // age 16.
                if (++age >= 10 * (meta().getPower() + 1) + 6) {
                    t.cancel();
                    remove();
                }
            }, null, 1, 1);
        }

        private FireworkMeta meta() {
            return (FireworkMeta) rocket.getItemMeta();
        }

        @Override
        String kind() {
            return "firework";
        }

        @Override
        String details() {
            FireworkMeta m = meta();
            return "power " + m.getPower() + ", " + m.getEffects().size() + " effect(s)";
        }

        @Override
        public FireworkMeta getFireworkMeta() {
            return meta();
        }

        @Override
        public void setFireworkMeta(FireworkMeta meta) {
            rocket.setItemMeta(meta);
        }
    }

    static final class ItemImpl extends EntityImpl implements Item {
        private final ItemStack stack;

        ItemImpl(StandinServer server, UUID id, Location at, ItemStack stack) {
            super(server, id, at);
            this.stack = stack.clone();
        }

        @Override
        String kind() {
            return "item";
        }

        @Override
        String details() {
            return Items.describe(stack);
        }
    }
}
