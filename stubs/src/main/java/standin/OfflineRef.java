// Stand-in server: a player known by name only (offline-mode id), for balances, grants and placeholders.
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;

record OfflineRef(StandinServer server, String name, UUID id) implements OfflinePlayer {
    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) != null;
    }
}
