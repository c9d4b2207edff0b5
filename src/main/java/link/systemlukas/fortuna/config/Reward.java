/*
 * Holds one crate reward with the rarity id and rank copied from a Rarity, its weight and
 * everything it gives. The compact constructor normalizes nulls, and the with methods return
 * altered copies.
 */
package link.systemlukas.fortuna.config;

import java.math.BigDecimal;
import java.util.List;

import link.systemlukas.fortuna.logic.Rollable;

/** A reward in a crate: items plus optional money, XP, commands and permissions. */
public record Reward(String id, String rarity, int rank, double weight, String name,
                     ItemSpec display, List<ItemSpec> items, BigDecimal money,
                     int xp, int xpLevels, List<String> commands, List<String> permissions) implements Rollable {

    /**
     * Null lists become empty and null money becomes zero, so hasMoney and callers need no null
     * checks; List.copyOf also makes the lists unmodifiable.
     */
    public Reward {
        items = items == null ? List.of() : List.copyOf(items);
        commands = commands == null ? List.of() : List.copyOf(commands);
        permissions = permissions == null ? List.of() : List.copyOf(permissions);
        money = money == null ? BigDecimal.ZERO : money;
    }

    public Reward withWeight(double w) {
        return new Reward(id, rarity, rank, w, name, display, items, money, xp, xpLevels, commands, permissions);
    }

    public Reward withRarity(Rarity r) {
        return new Reward(id, r.id(), r.rank(), weight, name, display, items, money, xp, xpLevels, commands, permissions);
    }

    public boolean hasMoney() {
        // Only strictly positive money counts.
        return money.signum() > 0;
    }
}
