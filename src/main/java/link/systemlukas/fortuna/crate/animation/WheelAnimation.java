/*
 * Spins a ring of item displays above the crate and slows it so the session's reward stops facing
 * the player. play first takes the crate's wheel lock through the displays registry and runs the
 * roulette instead when there is no crate location or the lock is refused. One repeating task
 * spawns the ring on its first frame, moves every display each frame along an ease-out curve and
 * plays a tick as slots pass, then cancels itself and calls land. land shrinks the other items,
 * enlarges and labels the winner, delivers the reward, and after 70 ticks removes the ring and
 * releases the lock.
 */
package link.systemlukas.fortuna.crate.animation;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.config.Rarity;
import link.systemlukas.fortuna.config.Reward;
import link.systemlukas.fortuna.logic.WeightedTable;
import link.systemlukas.fortuna.util.Messages;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Prize wheel: a ring of floating {@link ItemDisplay}s that spins above the crate
 * and decelerates onto the reward. One repeating {@link ScheduledTask} drives the
 * whole wheel. Without a crate location, or while the wheel there is locked, it
 * falls back to the roulette.
 */
public final class WheelAnimation implements Animation {

    /**
     * Frame period in ticks; each display interpolates over the same two ticks, so frames blend
     * into continuous motion.
     */
    private static final int FRAME_TICKS = 2;
    private static final float ITEM_SCALE = 0.75f;
    private final AnimationContext ctx;

    public WheelAnimation(AnimationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void play(OpeningSession session) {
        Location crate = session.crateLocation();
        if (crate == null || !ctx.displays().lockWheel(crate)) {
            new RouletteAnimation(ctx).play(session);
            return;
        }

        Runtime runtime = ctx.runtime().get();
        World world = crate.getWorld();
        Location center = crate.clone().add(0.5, 1.9, 0.5);
        int slots = runtime.settings().animations().wheelSlots();
        double radius = runtime.settings().animations().wheelRadius();
        int totalTicks = runtime.settings().animations().wheelSeconds() * 20;
        // E.g. 6 seconds give 120 ticks and 60 frames; at least one frame so the progress division
        // never divides by zero.
        int frames = Math.max(1, totalTicks / FRAME_TICKS);

        WeightedTable<Reward> table = new WeightedTable<>(session.crate().rewards(), Reward::weight);
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Only the winner's index is fixed; every other ring entry is drawn from the crate's
        // weighted table.
        int winnerSlot = r.nextInt(slots);
        List<Reward> ring = new ArrayList<>();
        for (int i = 0; i < slots; i++)
            ring.add(i == winnerSlot ? session.reward() : table.pick(r));

        // The winner ends on the angle towards the player, after three full turns.
        // No sub-slot jitter, so the winner lands exactly in place.
        Location playerLoc = session.player().getLocation();
        double towardsPlayer = Math.atan2(playerLoc.getZ() - center.getZ(), playerLoc.getX() - center.getX());
        double slotAngle = 2 * Math.PI / slots;
        // On the last frame slot i sits at angle finalOffset + i * slotAngle, which for the winner
        // is towardsPlayer + 6π, the direction of the player. With 8 slots and winnerSlot 2 the
        // offset is towardsPlayer - π/2 + 6π.
        double finalOffset = towardsPlayer - winnerSlot * slotAngle + 3 * 2 * Math.PI;

        List<ItemDisplay> displays = new ArrayList<>();
        AtomicInteger frame = new AtomicInteger();
        AtomicInteger lastTickSlot = new AtomicInteger(-1);

        // Removes the displays that are still valid and releases the crate's wheel lock; only land
        // schedules it, 70 ticks after landing.
        Runnable cleanup = () -> {
            for (ItemDisplay d : displays) if (d.isValid()) d.remove();
            ctx.displays().unlockWheel(crate);
        };

        ctx.sched().atRepeat(crate, FRAME_TICKS, task -> {
            int f = frame.getAndIncrement();
            if (f == 0) {
                for (int i = 0; i < slots; i++) {
                    Reward reward = ring.get(i);
                    // Spawned at the hub, so the first frame's interpolation moves them out onto the ring.
                    ItemDisplay display = world.spawn(center, ItemDisplay.class, d -> {
                        d.setPersistent(false);
                        d.setItemStack(ctx.runtime().get().text().icon(reward));
                        d.setBillboard(Display.Billboard.CENTER);
                        d.setViewRange(0.8f);
                        d.setBrightness(new Display.Brightness(15, 15));
                        d.setInterpolationDuration(FRAME_TICKS);
                    });
                    displays.add(display);
                }
            }
            // ease-out cubic toward finalOffset
            double progress = Math.min(1.0, (double) f / frames);
            double eased = 1 - Math.pow(1 - progress, 3);
            double offset = finalOffset * eased;

            for (int i = 0; i < slots; i++) {
                double a = offset + i * slotAngle;
                // x and z put slot i on the circle of the configured radius around the hub; y adds
                // a bob of at most 0.04 blocks whose phase differs per slot.
                Vector3f pos = new Vector3f(
                        (float) (Math.cos(a) * radius),
                        (float) Math.sin(f * 0.3 + i) * 0.04f,
                        (float) (Math.sin(a) * radius));
                ItemDisplay display = displays.get(i);
                display.setTransformation(new Transformation(pos,
                        new AxisAngle4f(), new Vector3f(ITEM_SCALE), new AxisAngle4f()));
                display.setInterpolationDelay(0);
            }

            // tick sound whenever the ring turns past another slot
            int passing = (int) Math.floor(offset / slotAngle);
            if (passing != lastTickSlot.getAndSet(passing) && progress < 1.0) {
                world.playSound(Sound.sound(Key.key(ctx.runtime().get().settings().gui().soundTick()),
                                Sound.Source.BLOCK, 0.6f, 0.7f + (float) progress * 0.9f),
                        center.getX(), center.getY(), center.getZ());
            }

            // Frame number frames is itself drawn at progress 1, so the winner is already in place
            // when the task cancels.
            if (f >= frames) {
                task.cancel();
                land(runtime, session, displays.get(winnerSlot), displays, center, cleanup);
            }
        });
    }

    private void land(Runtime runtime, OpeningSession session, ItemDisplay winner,
                      List<ItemDisplay> all, Location center, Runnable cleanup) {
        Rarity rarity = session.rarity();

        // Shrink the others away over 12 ticks instead of removing them at once.
        for (ItemDisplay d : all) {
            if (d == winner) continue;
            Transformation t = d.getTransformation();
            d.setTransformation(new Transformation(t.getTranslation(), t.getLeftRotation(),
                    new Vector3f(0.001f), t.getRightRotation()));
            // Scale 0.001 over 12 ticks shrinks the others out of sight where they stopped.
            d.setInterpolationDuration(12);
            d.setInterpolationDelay(0);
        }

        Transformation wt = winner.getTransformation();
        // The winner grows to 1.5, twice the ring scale, over 10 ticks and glows in the rarity
        // colour, parsed as hex after its first character.
        winner.setTransformation(new Transformation(wt.getTranslation(), wt.getLeftRotation(),
                new Vector3f(ITEM_SCALE * 2f), wt.getRightRotation()));
        winner.setInterpolationDuration(10);
        winner.setInterpolationDelay(0);
        winner.setGlowing(true);
        int rgb = Integer.parseInt(rarity.color().substring(1), 16);
        winner.setGlowColorOverride(Color.fromRGB(rgb));

        Location labelAt = center.clone().add(wt.getTranslation().x, -0.85, wt.getTranslation().z);
        TextDisplay label = center.getWorld().spawn(labelAt, TextDisplay.class, t -> {
            t.setPersistent(false);
            t.setBillboard(Display.Billboard.CENTER);
            t.text(Messages.parse(rarity.tag("<bold>" + rarity.name().toUpperCase() + "</bold>"))
                    .appendNewline()
                    .append(runtime.text().name(session.reward())));
            t.setBackgroundColor(Color.fromARGB(150, 10, 10, 18));
            t.setBrightness(new Display.Brightness(15, 15));
            t.setViewRange(0.8f);
        });

        // session::finish is passed for both callbacks of this scheduler call; finish delivers
        // only once, so running both cannot hand the reward over twice.
        ctx.sched().entity(session.player(), session::finish, session::finish);
        // Remove the ring, then the label, once the reveal has been shown.
        ctx.sched().atLater(center, 70L, cleanup);
        ctx.sched().atLater(center, 71L, label::remove);
    }
}
