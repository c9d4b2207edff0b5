package link.systemlukas.fortuna.listener;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.crate.CrateService;
import link.systemlukas.fortuna.crate.PlayerCache;
import link.systemlukas.fortuna.lottery.LotteryService;
import link.systemlukas.fortuna.storage.KeyStore;
import link.systemlukas.fortuna.storage.OpenStore;
import link.systemlukas.fortuna.storage.PlayerStore;
import link.systemlukas.fortuna.util.Sched;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerListener implements Listener {

    private final Sched sched;
    private final Logger log;
    private final Supplier<Runtime> runtime;
    private final PlayerCache cache;
    private final PlayerStore players;
    private final KeyStore keys;
    private final OpenStore opens;
    private final CrateService crates;
    private final LotteryService lottery;

    public PlayerListener(Sched sched, Logger log, Supplier<Runtime> runtime, PlayerCache cache,
                          PlayerStore players, KeyStore keys, OpenStore opens,
                          CrateService crates, LotteryService lottery) {
        this.sched = sched;
        this.log = log;
        this.runtime = runtime;
        this.cache = cache;
        this.players = players;
        this.keys = keys;
        this.opens = opens;
        this.crates = crates;
        this.lottery = lottery;
    }

    /** Load before the join happens, never read the DB from the main thread. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPreLogin(AsyncPlayerPreLoginEvent e) {
        // This event runs off the main thread, so the blocking waits in load are allowed here.
        // MONITOR with ignoreCancelled means data is only loaded for logins no other handler
        // denied.
        try {
            load(e.getUniqueId(), e.getName());
        } catch (Exception ex) {
            log.severe("Could not load Fortuna data of " + e.getName() + ": " + ex.getMessage());
            // The join is not disallowed; onJoin tries the load again.
        }
    }

    /**
     * Blocks the calling thread, up to 8 seconds per query and 48 seconds in the worst case, so it
     * must never run on the main thread. A failure or timeout throws and caches nothing.
     */
    public void load(UUID id, String name) throws Exception {
        PlayerCache.State state = new PlayerCache.State();
        players.touch(id, name).get(8, TimeUnit.SECONDS);
        state.keys.putAll(keys.balances(id).get(8, TimeUnit.SECONDS));
        state.misses.putAll(opens.misses(id).get(8, TimeUnit.SECONDS));
        state.opens.putAll(opens.opensPerCrate(id).get(8, TimeUnit.SECONDS));
        state.rarityOpens.putAll(opens.opensPerRarity(id).get(8, TimeUnit.SECONDS));
        state.lotteryBar = players.lotteryBar(id).get(8, TimeUnit.SECONDS);
        // The state is filled completely before it is published, so readers never see half-loaded
        // data.
        cache.put(id, state);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // No cached state yet (e.g. the pre-login load failed): start with an
        // empty one and load the data in the background.
        if (cache.get(p.getUniqueId()).isEmpty()) {
            // Placeholder so lookups during the join find a state; the background load replaces it
            // with a full one on success.
            cache.put(p.getUniqueId(), new PlayerCache.State());
            sched.async(() -> {
                try {
                    load(p.getUniqueId(), p.getName());
                    // A quit during the load already dropped the entry that load has put back; after
                    // a rejoin the id is online again and the entry stays.
                    if (Bukkit.getPlayer(p.getUniqueId()) == null) cache.remove(p.getUniqueId());
                } catch (Exception ex) {
                    log.severe("Could not load Fortuna data of " + p.getName() + ": " + ex.getMessage());
                }
            });
        }
        // Shortly after joining: recover pending rolls and, if the lottery
        // is enabled, load tickets and claim winnings.
        sched.entityLater(p, 30L, () -> {
            crates.recoverPending(p);
            if (lottery.enabled()) {
                lottery.loadTickets(p);
                lottery.claimFor(p);
            }
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        Player p = e.getPlayer();
        // Called while the player's cached state still exists; the cache entry is dropped
        // afterwards.
        crates.onQuit(p);
        cache.remove(p.getUniqueId());
    }

}
