/*
 * Shows an optional pop-out of the reward above the crate and hands the reward over at once. play
 * requires a crate location with a world and a look that enables the item reveal before running
 * popOut, then calls session.finish in every case, so delivery never waits for the display. popOut
 * schedules at the crate the spawn of a glowing item display and a rarity label, a grow-and-rise
 * two ticks later, and the removal of both after HOLD_TICKS.
 */
package link.systemlukas.fortuna.crate.animation;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.config.Rarity;
import link.systemlukas.fortuna.util.Messages;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Opens without a spin: if the crate look allows it, the item pops out above the
 * crate for a moment; the reward is handed over right away.
 */
public final class InstantAnimation implements Animation {

    /**
     * 50 ticks, about two and a half seconds at 20 ticks per second, from spawning the displays to
     * removing them.
     */
    private static final int HOLD_TICKS = 50;
    private final AnimationContext ctx;

    public InstantAnimation(AnimationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public void play(OpeningSession session) {
        Location crate = session.crateLocation();
        if (crate != null && crate.getWorld() != null && session.crate().look().revealItem()) {
            try {
                popOut(session, crate);
            } catch (RuntimeException ignored) {
                // A cosmetic that cannot spawn must not be able to cost the player their reward.
            }
        }
        session.finish();
    }

    private void popOut(OpeningSession session, Location crate) {
        Runtime runtime = ctx.runtime().get();
        Rarity rarity = session.rarity();
        // Centre of the block, just above its top: a crate at block 10,64,10 puts the item at
        // 10.5,65.15,10.5, and the label 1.15 higher still.
        Location at = crate.clone().add(0.5, 1.15, 0.5);

        ctx.sched().at(crate, () -> {
            ItemDisplay item = at.getWorld().spawn(at, ItemDisplay.class, d -> {
                d.setPersistent(false);
                d.setItemStack(runtime.text().icon(session.reward()));
                d.setBillboard(Display.Billboard.CENTER);
                d.setViewRange(0.8f);
                d.setBrightness(new Display.Brightness(15, 15));
                // Starts at 0.05 scale so the later transformation reads as the item growing out
                // of the crate.
                d.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
                        new Vector3f(0.05f), new AxisAngle4f()));
                d.setGlowing(true);
                // The rarity colour is read as hex after its first character, so a value such as
                // #ffaa00 gives 0xffaa00; a value that is not hex makes parseInt throw.
                d.setGlowColorOverride(Color.fromRGB(
                        Integer.parseInt(rarity.color().substring(1), 16)));
            });
            TextDisplay label = at.getWorld().spawn(at.clone().add(0, 1.15, 0), TextDisplay.class, t -> {
                t.setPersistent(false);
                t.setBillboard(Display.Billboard.CENTER);
                t.text(Messages.parse(rarity.tag("<bold>" + rarity.name().toUpperCase() + "</bold>"))
                        .appendNewline()
                        .append(runtime.text().name(session.reward())));
                t.setBackgroundColor(Color.fromARGB(150, 10, 10, 18));
                t.setBrightness(new Display.Brightness(15, 15));
                t.setViewRange(0.8f);
            });

            // The grow-and-rise is a single client-side interpolation, not a loop of small moves.
            ctx.sched().atLater(crate, 2L, () -> {
                // Skipped when the item is no longer valid by the time this runs.
                if (item.isValid()) {
                    item.setTransformation(new Transformation(new Vector3f(0, 0.85f, 0),
                            new AxisAngle4f(), new Vector3f(1.1f), new AxisAngle4f()));
                    item.setInterpolationDuration(10);
                    item.setInterpolationDelay(0);
                }
            });
            ctx.sched().atLater(crate, HOLD_TICKS, () -> {
                item.remove();
                label.remove();
            });
        });
    }

}
