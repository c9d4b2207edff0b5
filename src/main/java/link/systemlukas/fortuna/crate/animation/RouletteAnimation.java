/*
 * Runs the opening as a scrolling strip of reward icons in a three-row menu. play fills the strip
 * from the crate's weighted table, plants the session's reward where the pointer rests at the end
 * and the highest-ranked reward right after it, precomputes an easing schedule, opens the menu and
 * starts step. Each step redraws the nine-slot window one entry further and reschedules itself on
 * the player, until the last step delivers or an early close delivers and makes the next step
 * stop.
 */
package link.systemlukas.fortuna.crate.animation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.config.Rarity;
import link.systemlukas.fortuna.config.Reward;
import link.systemlukas.fortuna.crate.RewardText;
import link.systemlukas.fortuna.gui.Menu;
import link.systemlukas.fortuna.gui.Style;
import link.systemlukas.fortuna.logic.WeightedTable;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Sounds;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A slot-machine strip in an inventory. It needs nothing from the world.
 */
public final class RouletteAnimation implements Animation {

    /**
     * Middle row of the 27-slot menu; WINDOW[CENTER] is slot 13, between the pointer items drawn
     * at slots 4 and 22.
     */
    private static final int[] WINDOW = {9, 10, 11, 12, 13, 14, 15, 16, 17};
    private static final int CENTER = 4;           // the column the pointer sits over
    private static final int STEPS = 46;           // number of scroll steps
    private final AnimationContext ctx;

    public RouletteAnimation(AnimationContext ctx) {
        this.ctx = ctx;
    }

    /**
     * The inventory showing the strip. Clicks do nothing; closing it hands the reward over.
     */
    private static final class RouletteMenu extends Menu {

        private final OpeningSession session;
        private Material pointerTop = Material.HOPPER;
        private Material pointerBottom = Material.END_ROD;

        /**
         * Resolves the configured pointer item names, keeping the hopper and end rod defaults when
         * a name is absent or matches no material.
         */
        void pointers(Crate.Look look) {
            Material top = look.pointerTop() == null ? null : Material.matchMaterial(look.pointerTop());
            Material bottom = look.pointerBottom() == null ? null : Material.matchMaterial(look.pointerBottom());
            this.pointerTop = top == null ? Material.HOPPER : top;
            this.pointerBottom = bottom == null ? Material.END_ROD : bottom;
        }

        RouletteMenu(OpeningSession session, Component title) {
            super(3, title);
            this.session = session;
        }

        @Override
        public void click(Player player, int slot, ClickType click) {
            // decorative; the opening is committed
        }

        @Override
        public void closed(Player player) {
            // Leaving early hands the reward over and stops the spin.
            session.finish();
        }
    }

    @Override
    public void play(OpeningSession session) {
        Runtime runtime = ctx.runtime().get();
        Player player = session.player();
        Reward winner = session.reward();
        List<Reward> pool = session.crate().rewards();

        // The whole strip is filled up front; the winner ends under the pointer on the last step.
        WeightedTable<Reward> table = new WeightedTable<>(pool, Reward::weight);
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        List<Reward> strip = new ArrayList<>();
        // STEPS + WINDOW.length entries, 55 here, so the window at the final offset STEPS still
        // has nine entries to show.
        for (int i = 0; i < STEPS + WINDOW.length; i++) {
            strip.add(table.pick(rnd));
        }
        // At offset 46 the window shows entries 46 to 54 and its centre column shows entry 50, so
        // the winner must sit there.
        int landing = STEPS + CENTER;
        strip.set(landing, winner);
        // The rarest reward sits right after the winner, as a near miss.
        Reward rarest = pool.stream().max(Comparator.comparingInt(Reward::rank)).orElse(winner);
        // Entry 51 ends in slot 14, one column past the pointer.
        strip.set(landing + 1, rarest);

        // In ticks; e.g. 5 configured seconds give 100.
        int total = runtime.settings().animations().rouletteSeconds() * 20;
        int[] times = new int[STEPS + 1];
        for (int i = 1; i <= STEPS; i++) {
            // Ease-in over the total time: later steps wait longer, at least one tick each.
            int t = (int) Math.round(total * Math.pow((double) i / STEPS, 2.4));
            times[i] = Math.max(times[i - 1] + 1, t);
        }

        RouletteMenu menu = new RouletteMenu(session,
                Messages.parse("<#f5c04a>\u25c6 </#f5c04a>").append(Messages.parse(session.crate().name())));
        menu.pointers(session.crate().look());
        draw(runtime, menu, strip, 0);
        player.openInventory(menu.getInventory());
        Sounds.play(player, runtime.settings().gui().soundClick(), 0.8f, 0.8f);

        step(runtime, session, menu, strip, times, 1);
    }

    private void step(Runtime runtime, OpeningSession session, RouletteMenu menu,
                      List<Reward> strip, int[] times, int i) {
        // True once the menu was closed early or the last step delivered; the chain then ends
        // without rescheduling.
        if (session.isFinished()) return;
        draw(runtime, menu, strip, i);
        // Rises from about 0.72 on step 1 to 1.6 on step 46.
        float pitch = 0.7f + 0.9f * ((float) i / STEPS);
        Sounds.play(session.player(), runtime.settings().gui().soundTick(), 0.7f, pitch);
        if (i >= STEPS) {
            // Hand the reward over first, then close the menu if it is still open.
            session.finish();
            // 50 ticks later the menu is closed only if it is still the holder of the player's top
            // inventory, leaving alone whatever the player opened since; that close reaches
            // closed, whose finish call then does nothing.
            ctx.sched().entityLater(session.player(), 50L, () -> {
                if (session.player().getOpenInventory().getTopInventory().getHolder() == menu) {
                    session.player().closeInventory();
                }
            });
            return;
        }
        ctx.sched().entityLater(session.player(), times[i + 1] - times[i],
                () -> step(runtime, session, menu, strip, times, i + 1));
    }

    private void draw(Runtime runtime, RouletteMenu menu, List<Reward> strip, int offset) {
        Inventory inv = menu.getInventory();
        Reward under = strip.get(offset + CENTER);
        // The background takes the pane material of the rarity under the pointer, grey when that
        // name matches no material, so the frame colour follows the strip.
        Material pane = Material.matchMaterial(runtime.settings().rarities()
                .get(under.rarity()).pane());
        ItemStack frame = Style.pane(pane == null ? Material.GRAY_STAINED_GLASS_PANE : pane);
        for (int s = 0; s < 27; s++) inv.setItem(s, frame);

        ItemStack ptrTop = Style.named(menu.pointerTop, Messages.parse("<#f5c04a><bold>\u25bc</bold>"), null);
        ItemStack ptrBottom = Style.named(menu.pointerBottom, Messages.parse("<#f5c04a><bold>\u25b2</bold>"), null);
        inv.setItem(4, ptrTop);
        inv.setItem(22, ptrBottom);

        for (int w = 0; w < WINDOW.length; w++) {
            inv.setItem(WINDOW[w], icon(runtime, strip.get(offset + w)));
        }
    }

    /**
     * Builds a one-item icon named and coloured by its rarity, with the rarity label as lore and
     * attribute and extra tooltip lines hidden.
     */
    static ItemStack icon(Runtime runtime, Reward reward) {
        Rarity rarity = runtime.settings().rarities().get(reward.rarity());
        ItemStack item = runtime.text().icon(reward);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Messages.noItalic(runtime.text().name(reward)
                .color(RewardText.color(rarity))));
        meta.lore(List.of(Messages.noItalic(RewardText.rarityLabel(rarity))));
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        item.setItemMeta(meta);
        item.setAmount(1);
        return item;
    }
}
