package link.systemlukas.fortuna.crate;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loaded player data (keys, misses, opens, lottery state) kept in memory.
 */
public final class PlayerCache {
    /**
     * Maps are concurrent because store callbacks and scheduler tasks write into them from
     * different threads.
     */
    public static final class State {
        public final Map<String, Long> keys = new ConcurrentHashMap<>();
        public final Map<String, Integer> misses = new ConcurrentHashMap<>();
        public final Map<String, Integer> opens = new ConcurrentHashMap<>();
        public final Map<String, Integer> rarityOpens = new ConcurrentHashMap<>();
        /** Per-player lottery bar preference. Defaults on. */
        public volatile boolean lotteryBar = true;
        /** Tickets this player holds in the current lottery round. */
        public volatile int lotteryTickets;
        /** The round those tickets belong to; -1 when none. */
        public volatile long lotteryRound = -1;

        public long keys(String crate) {
            return keys.getOrDefault(crate, 0L);
        }

        public int opens(String crate) {
            return opens.getOrDefault(crate, 0);
        }

        public int totalOpens() {
            // Sums opens across all crates; 0 when nothing has been opened.
            return opens.values().stream().mapToInt(Integer::intValue).sum();
        }
    }

    private final Map<UUID, State> players = new ConcurrentHashMap<>();

    /**
     * Replaces any state already stored for this id.
     */
    public State put(UUID id, State state) {
        players.put(id, state);
        return state;
    }

    public Optional<State> get(UUID id) {
        return Optional.ofNullable(players.get(id));
    }

    public State getOrCreate(UUID id) {
        // computeIfAbsent creates at most one State per id, even under concurrent calls.
        return players.computeIfAbsent(id, k -> new State());
    }

    public void remove(UUID id) {
        players.remove(id);
    }

    /**
     * A live view: players added or removed later show up in it.
     */
    public Set<UUID> playerIds() {
        return players.keySet();
    }
}
