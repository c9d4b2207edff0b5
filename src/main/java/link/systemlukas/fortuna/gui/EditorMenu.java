/*
 * Builds a six-row editor for one crate. render draws one page of the reward grid and the control
 * row from whatever crate the registry currently holds. click dispatches on the slot, applies each
 * edit through registry.update with an audit entry, then re-renders. The crate is looked up by id
 * on every render and click, so a crate that has been removed leaves only the frame, or closes the
 * menu on click. Clicking a reward hands off to RewardEditMenu, which is given this menu, and
 * reopen redraws and shows the same inventory again.
 */
package link.systemlukas.fortuna.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.config.Rarity;
import link.systemlukas.fortuna.config.Reward;
import link.systemlukas.fortuna.crate.ItemFactory;
import link.systemlukas.fortuna.crate.RewardText;
import link.systemlukas.fortuna.logic.PityRule;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Sounds;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The crate editor: a paged view of a crate's rewards with animation and pity controls. Every
 * change goes through the crate registry and is written to the audit log. Rewards are added
 * from the held item; clicking a reward opens its own editor.
 */
public final class EditorMenu extends Menu {
    /**
     * Four rows of seven inner slots, so one page holds 28 rewards. Position i in this array is
     * the i-th reward of the current page, and click maps a slot back to that position through
     * indexOf.
     */
    private static final int[] REWARD_SLOTS = {
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    };
    private final EditorContext ctx;
    private final String crateId;
    /**
     * Zero-based page. click may push it below zero or past the end, and addFromHand sets it to
     * Integer.MAX_VALUE. render clamps it into range before any index is built from it.
     */
    private int page;

    public EditorMenu(EditorContext ctx, Crate crate) {
        super(6, Messages.parse("<#e8845a>✎</#e8845a> <dark_gray>Edit ").append(Messages.parse(crate.name())));
        this.ctx = ctx;
        this.crateId = crate.id();
        render();
    }

    /**
     * Looks the crate up by id each time, so every render and click sees the registry's latest
     * copy. Returns null when the crate no longer exists.
     */
    private Crate crate() {
        return ctx.registry().get(crateId);
    }

    void render() {
        Runtime rt = ctx.runtime().get();
        Messages m = rt.messages();
        Crate crate = crate();
        Style.frame(inventory);
        // Without a crate only the frame is drawn, and the next click closes the inventory.
        if (crate == null) {
            return;
        }
        inventory.setItem(4, Style.named(Material.WRITABLE_BOOK, Messages.noItalic(Messages.parse(crate.name())),
                m.plainList("gui.editor.info")));

        List<Reward> sorted = RewardView.sorted(crate);
        // Ceiling division with at least one page: 29 rewards give (29 + 27) / 28 = 2 pages, and 0
        // rewards give 1.
        int pages = Math.max(1, (sorted.size() + REWARD_SLOTS.length - 1) / REWARD_SLOTS.length);
        page = Math.max(0, Math.min(page, pages - 1));
        for (int i = 0; i < REWARD_SLOTS.length; i++) {
            int idx = page * REWARD_SLOTS.length + i;
            ItemStack item = null;
            // Slots past the last reward are set to null, so items from a previously shown page do
            // not linger.
            if (idx < sorted.size()) {
                item = RewardView.item(rt, crate, sorted.get(idx), true);
                ItemMeta meta = item.getItemMeta();
                // Copies the lore into a new list before appending the blank line and the edit
                // hint.
                List<Component> lore = new ArrayList<>(meta.lore());
                lore.add(Component.empty());
                lore.add(m.plain("gui.editor.click-edit"));
                meta.lore(lore);
                item.setItemMeta(meta);
            }
            inventory.setItem(REWARD_SLOTS[i], item);
        }
        // An arrow appears only when a neighbouring page exists. The next arrow shows page + 2
        // because page is zero-based, so on the first of three pages it reads 2 of 3.
        inventory.setItem(46, page > 0 ? Style.named(Material.ARROW, m.plain("gui.prev"), null) : Style.background());
        inventory.setItem(52, page < pages - 1
                ? Style.named(Material.ARROW, m.plain("gui.next", Messages.text("page", page + 2),
                        Messages.text("pages", pages)), null) : Style.background());

        // Animation cycle.
        inventory.setItem(47, Style.named(Material.CLOCK, m.plain("gui.editor.animation",
                        Messages.text("animation", crate.animation().name())),
                m.plainList("gui.editor.animation-lore")));

        // Pity controls.
        inventory.setItem(48, Style.named(crate.pity().enabled() ? Material.LIME_DYE : Material.GRAY_DYE,
                m.plain(crate.pity().enabled() ? "gui.editor.pity-on" : "gui.editor.pity-off"),
                m.plainList("gui.editor.pity-lore")));
        // Shows 0 while pity is off, whatever threshold the stored rule holds.
        inventory.setItem(49, Style.named(Material.REPEATER, m.plain("gui.editor.pity-threshold",
                        Messages.text("n", crate.pity().enabled() ? crate.pity().threshold() : 0)),
                m.plainList("gui.editor.pity-threshold-lore")));
        // pr is null when the crate's pity rarity id matches no configured rarity, and the label
        // then falls back to a dash.
        var pr = rt.settings().rarities().get(crate.pityRarity());
        inventory.setItem(50, Style.named(Material.AMETHYST_SHARD, m.plain("gui.editor.pity-rarity",
                        Messages.component("rarity", pr == null ? Component.text("-") : RewardText.rarityLabel(pr))),
                m.plainList("gui.editor.pity-rarity-lore")));

        inventory.setItem(51, Style.named(Material.EMERALD, m.plain("gui.editor.add"), m.plainList("gui.editor.add-lore")));
        inventory.setItem(53, Style.named(Material.BARRIER, m.plain("gui.close"), null));
    }

    /**
     * Plays the click sound for every slot, applies the action, then falls through to render. Only
     * the close button and opening a reward editor return early, so nothing is redrawn behind
     * them.
     */
    @Override
    public void click(Player player, int slot, ClickType type) {
        Runtime rt = ctx.runtime().get();
        Crate crate = crate();
        if (crate == null) {
            player.closeInventory();
            return;
        }
        Sounds.play(player, rt.settings().gui().soundClick(), 0.5f, 1.3f);
        switch (slot) {
            case 47 -> {
                Crate.AnimationType[] all = Crate.AnimationType.values();
                // Steps to the next enum constant and wraps, so the last animation type goes back
                // to the first.
                Crate.AnimationType next = all[(crate.animation().ordinal() + 1) % all.length];
                ctx.registry().update(crateId, c -> c.withAnimation(next));
                ctx.audit().log(player.getName(), "EDIT_ANIMATION", crateId, next.name());
            }
            case 48 -> togglePity(player, rt, crate);
            case 49 -> threshold(player, crate, type);
            case 50 -> cycleRarity(player, rt, crate);
            case 51 -> addFromHand(player, rt, crate);
            // Page changes are unchecked here. Because render clamps them, clicking the background
            // pane on the first or last page leaves the page as it was.
            case 46 -> page--;
            case 52 -> page++;
            case 53 -> {
                player.closeInventory();
                return;
            }
            default -> {
                // A slot outside the grid gives -1, and an empty grid slot lies past the end of
                // the list; in both cases the menu just re-renders.
                int idx = indexOf(slot);
                var sorted = RewardView.sorted(crate);
                if (idx >= 0 && page * REWARD_SLOTS.length + idx < sorted.size()) {
                    // Uses the same sorted order as render, so the clicked slot resolves to the
                    // reward drawn there.
                    new RewardEditMenu(ctx, this, crateId, sorted.get(page * REWARD_SLOTS.length + idx).id())
                            .open(player);
                    return;
                }
            }
        }
        render();
    }

    private static int indexOf(int slot) {
        for (int i = 0; i < REWARD_SLOTS.length; i++) {
            if (REWARD_SLOTS[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Turning pity off keeps the stored rarity id, so turning it back on can reuse it. Turning it
     * on needs at least one reward whose rank reaches the target's rank. Otherwise the player is
     * told it is impossible, and nothing is changed or logged.
     */
    private void togglePity(Player player, Runtime rt, Crate crate) {
        PityRule rule = crate.pity();
        if (rule.enabled()) {
            ctx.registry().update(crateId, c -> c.withPity(PityRule.OFF, c.pityRarity()));
        } else {
            // Guarantee the configured rarity, else "epic", else the highest-ranked rarity.
            Rarity target = rt.settings().rarities().get(crate.pityRarity().isEmpty() ? "epic" : crate.pityRarity());
            if (target == null) {
                // orElseThrow throws NoSuchElementException when no rarities are configured.
                target = rt.settings().rarities().values().stream().max(Comparator.comparingInt(Rarity::rank)).orElseThrow();
            }
            var t = target;
            if (crate.rewards().stream().noneMatch(r -> r.rank() >= t.rank())) {
                player.sendMessage(rt.messages().chat("editor.pity-impossible"));
                return;
            }
            // Enables pity with a threshold of 30 and the target's rank as the minimum rank, and
            // stores the target's id.
            ctx.registry().update(crateId, c -> c.withPity(new PityRule(true, 30, t.rank()), t.id()));
        }
        // rule is the state from before the change, so an enabled rule logs "off" and a disabled
        // one logs "on".
        ctx.audit().log(player.getName(), "EDIT_PITY", crateId, rule.enabled() ? "off" : "on");
    }

    /**
     * Acts only while pity is on. Left click raises the threshold and right click lowers it, shift
     * makes the step 5, and the result is clamped to 2..1000. For example, 30 with a shift-right
     * click gives 25, and 3 with a shift-right click gives 2.
     */
    private void threshold(Player player, Crate crate, ClickType type) {
        if (!crate.pity().enabled()) {
            return;
        }
        int step = type.isShiftClick() ? 5 : 1;
        int next = Math.max(2, Math.min(1000,
                crate.pity().threshold() + (type.isRightClick() ? -step : step)));
        ctx.registry().update(crateId, c -> c.withPity(new PityRule(true, next, c.pity().minRank()), c.pityRarity()));
        ctx.audit().log(player.getName(), "EDIT_PITY", crateId, "threshold " + next);
    }

    /**
     * Walks the rarities in rank order from the current one and picks the first that some reward
     * can reach, meaning the reward's rank is at least the candidate's. It updates both the rule's
     * minimum rank and the stored id, and keeps the threshold.
     */
    private void cycleRarity(Player player, Runtime rt, Crate crate) {
        if (!crate.pity().enabled()) {
            return;
        }
        List<Rarity> ordered = rt.settings().rarities().values().stream()
                .sorted(Comparator.comparingInt(Rarity::rank)).toList();
        // When the current id matches no rarity, cur stays 0 and the search starts just after the
        // lowest rank.
        int cur = 0;
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).id().equals(crate.pityRarity())) {
                cur = i;
            }
        }
        // Find the next rarity this crate can actually produce.
        for (int step = 1; step <= ordered.size(); step++) {
            // step runs up to the list size, so the current rarity itself is tried last. With
            // common, rare and epic, and rare selected, the order is epic, common, rare. If none
            // qualifies, nothing changes.
            Rarity cand = ordered.get((cur + step) % ordered.size());
            if (crate.rewards().stream().anyMatch(r -> r.rank() >= cand.rank())) {
                ctx.registry().update(crateId,
                        c -> c.withPity(new PityRule(true, c.pity().threshold(), cand.rank()), cand.id()));
                ctx.audit().log(player.getName(), "EDIT_PITY", crateId, "rarity " + cand.id());
                return;
            }
        }
    }

    /**
     * Adds the main-hand item as a new reward at the lowest-ranked rarity, logs it, tells the
     * player the new id and moves to the last page. An empty hand only sends a hint.
     */
    private void addFromHand(Player player, Runtime rt, Crate crate) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (hand.getType().isAir()) {
            player.sendMessage(rt.messages().chat("editor.hold-item"));
            return;
        }
        // Throws when no rarities are configured.
        var first = rt.settings().rarities().values().stream().min(Comparator.comparingInt(Rarity::rank)).orElseThrow();
        // 46656 is 36^3, so the suffix has one to three base-36 characters with no zero padding,
        // for example "5" or "zz1". The name is cut to 20 characters so the id fits the loader's 24.
        String name = hand.getType().name().toLowerCase(Locale.ROOT);
        String id = name.substring(0, Math.min(20, name.length())) + "_"
                + Integer.toString(ThreadLocalRandom.current().nextInt(46656), 36);
        Reward reward = new Reward(id, first.id(), first.rank(), 10.0, null, null,
                List.of(ItemFactory.capture(hand)), null, 0, 0, List.of(), List.of());
        ctx.registry().update(crateId, c -> c.withReward(reward));
        ctx.audit().log(player.getName(), "EDIT_ADD", crateId, id);
        player.sendMessage(rt.messages().chat("editor.added", Messages.text("id", id)));
        // render, which runs at the end of click, clamps this to the last page.
        page = Integer.MAX_VALUE; // jump to the last page
    }

    /**
     * Redraws first so changes made in a sub-menu show, then reopens the same inventory.
     */
    void reopen(Player player) {
        render();
        player.openInventory(inventory);
    }
}
