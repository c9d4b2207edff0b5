package link.systemlukas.fortuna.crate.animation;

import java.time.Duration;

import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.config.Rarity;
import link.systemlukas.fortuna.crate.RewardText;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Particles;
import link.systemlukas.fortuna.util.Sounds;

import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/** The pieces of the opening that are identical no matter how it was revealed. */
public final class Effects {

    private Effects() {
    }

    /** Plays the crate's open sound at the crate; "none" or an invalid key plays nothing. */
    public static void opening(OpeningSession session) {
        Crate.Look look = session.crate().look();
        Location where = session.crateLocation();
        String key = look.openSound();
        // Also silent when the crate has no location or its world is gone, because the sound is
        // played in that world.
        if (key == null || "none".equals(key) || where == null || where.getWorld() == null) return;
        Key sound;
        // Key.key rejects a malformed key with InvalidKeyException, so a bad config value silences
        // the sound instead of failing the opening.
        try {
            sound = Key.key(key);
        } catch (InvalidKeyException e) {
            return;
        }
        where.getWorld().playSound(
                Sound.sound(sound, Sound.Source.BLOCK, 1.0f, look.openPitch()),
                where.getX() + 0.5, where.getY() + 1.0, where.getZ() + 0.5);
    }

    /** The payoff: what the reward sounds and looks like, at the moment it is revealed. */
    public static void reveal(link.systemlukas.fortuna.Runtime runtime, OpeningSession session) {
        Player player = session.player();
        Rarity rarity = session.rarity();
        Component name = runtime.text().name(session.reward());

        Sounds.play(player, rarity.sound(), 1f, rarity.pitch());
        // Particles rise from the centre of the crate block, 0.5 in on x and z and 1.4 up. Without
        // a crate they appear 1.2 above the player's feet.
        Location at = session.crateLocation() != null
                ? session.crateLocation().clone().add(0.5, 1.4, 0.5)
                : player.getLocation().add(0, 1.2, 0);
        Particles.spawn(at, rarity.particle(), rarity.particleCount(), 0.6);

        // Instant crates can be set to show the title even for rarities that normally don't.
        boolean showTitle = rarity.title()
                || (runtime.settings().animations().instantTitle()
                && session.crate().animation() == Crate.AnimationType.INSTANT);
        // The title fades in over 200 ms, holds for 2200 ms and fades out over 600 ms, about three
        // seconds on screen.
        if (showTitle) {
            player.showTitle(Title.title(
                    Messages.parse(rarity.tag("<bold>" + rarity.name().toUpperCase() + "</bold>")),
                    name.append(Component.empty()),
                    Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(2200), Duration.ofMillis(600))));
        }
    }

    /** A server-wide line for a drop whose rarity is set to broadcast. */
    public static void broadcast(link.systemlukas.fortuna.Runtime runtime, OpeningSession session) {
        // Only rarities flagged for broadcast are announced. Every other drop stays private.
        if (!session.rarity().broadcast()) return;
        Messages m = runtime.messages();
        Component msg = m.chat("broadcast.rare",
                Messages.text("player", session.player().getName()),
                Messages.component("reward", runtime.text().name(session.reward())),
                Messages.component("rarity", RewardText.rarityLabel(session.rarity())),
                Messages.component("crate", Messages.parse(session.crate().name())));
        // The server audience reaches every online player and the console.
        Bukkit.getServer().sendMessage(msg);
    }
}
