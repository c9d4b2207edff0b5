package link.systemlukas.fortuna.config;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import link.systemlukas.fortuna.logic.LotteryMath;
import link.systemlukas.fortuna.logic.LotterySchedule;
import link.systemlukas.fortuna.logic.Money;

/**
 * The complete configuration of the plugin.
 */
public record Settings(
        String language,
        Storage storage,
        boolean storePluginCheck,
        Keys keys,
        Map<String, Rarity> rarities,
        Animations animations,
        Gui gui,
        Lottery lottery) {

    /** Database backend. */
    public record Storage(Type type, String file, String host, int port, String database,
                          String username, String password, String tablePrefix, int poolSize, boolean useSsl) {

        public enum Type {SQLITE, MYSQL}

        /**
         * A relative file resolves inside the data folder, while an absolute path replaces it
         * (Path.resolve).
         */
        public Path sqlitePath(Path dataFolder) {
            return dataFolder.resolve(file);
        }
    }

    /** Periodic free key. */
    public record FreeKey(boolean enabled, String crate, int amount, Duration cooldown, boolean virtual) {}

    /** Key item look, the cooldown between openings and the free key. */
    public record Keys(String material, boolean glow, long openCooldownMs, FreeKey free) {}

    /** Timing and visuals of the crate animations. */
    public record Animations(int rouletteSeconds, int wheelSlots, double wheelRadius,
                             int wheelSeconds, boolean instantTitle) {}

    /** Sound effects in the menus. */
    public record Gui(String soundClick, String soundDenied, String soundTick, String soundReveal) {}

    /** Where the running lottery is shown to players. */
    public enum Display {BOSSBAR, ACTIONBAR, BOTH, NONE}

    /** How a lottery ticket is paid for. */
    public enum Payment {MONEY, ITEM}

    /** The reveal when the winners are drawn: a countdown and a delay before the reveal. */
    public record Ceremony(boolean enabled, int countdownSeconds, int revealDelayTicks) {}

    /** The server wide lottery. */
    public record Lottery(boolean enabled, LotterySchedule schedule, Payment payment, BigDecimal ticketPrice, String ticketItem,
                          int maxTicketsPerPlayer, int minParticipants, BigDecimal housePercent, BigDecimal startingPool,
                          List<LotteryMath.Tier> tiers, Display display, Duration showCountdownWithin,
                          Ceremony ceremony, int historyRounds) {
        /** Decimal places, an item lottery has none. */
        public int scale() {
            // An item lottery counts whole items, so it uses 0 decimal places. A money lottery
            // keeps 4, for example 12.5 is held as 12.5000.
            return payment == Payment.ITEM ? 0 : Money.SCALE;
        }
    }
}
