/*
 * Turns a player name into a UUID and display name, asynchronously. An exact online match
 * completes at once. Otherwise the store is asked for the UUID and then for the stored name. reply
 * sends chat to players through the entity scheduler and to other senders directly.
 */
package link.systemlukas.fortuna.command;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import link.systemlukas.fortuna.storage.PlayerStore;
import link.systemlukas.fortuna.util.Sched;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Resolves a {@code <player>} argument to an account: online players first, then anyone ever seen. */
final class Targets {

    record Target(UUID id, String name) {}

    private final PlayerStore players;
    private final Sched sched;

    Targets(PlayerStore players, Sched sched) {
        this.players = players;
        this.sched = sched;
    }

    CompletableFuture<Optional<Target>> resolve(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return CompletableFuture.completedFuture(Optional.of(new Target(online.getUniqueId(), online.getName())));
        }
        // An unknown name gives an empty Optional. A known UUID with no stored name falls back to
        // the name as typed.
        return players.findUuid(name).thenCompose(id -> id.isEmpty()
                ? CompletableFuture.completedFuture(Optional.empty())
                : players.nameOf(id.get()).thenApply(n -> Optional.of(new Target(id.get(), n.orElse(name)))));
    }

    /** Chat belongs on the region's own thread - players are entities. */
    void reply(CommandSender sender, Component message) {
        if (sender instanceof Player p) {
            sched.entity(p, () -> p.sendMessage(message));
        } else {
            sender.sendMessage(message);
        }
    }
}
