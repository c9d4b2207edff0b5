package link.systemlukas.fortuna.util;

import net.kyori.adventure.key.InvalidKeyException;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;

import org.bukkit.entity.Player;

/**
 * Plays sounds by key through the Adventure API; an empty, "none" or invalid key
 * simply stays silent.
 */
public final class Sounds {

    private Sounds() {}

    /** Plays from the player source, doing nothing for empty, "none" or invalid keys. */
    public static void play(Player player, String key, float volume, float pitch) {
        // These values are checked before parsing, because they are meant to mean silence.
        if (key == null || key.isEmpty() || "none".equals(key)) {
            return;
        }
        try {
            // A key without a namespace resolves to the minecraft namespace. A malformed key
            // throws InvalidKeyException.
            player.playSound(Sound.sound(
                    Key.key(key), Sound.Source.PLAYER, volume, pitch));
        } catch (InvalidKeyException ignored) {
            // Invalid keys stay silent.
        }
    }
}
