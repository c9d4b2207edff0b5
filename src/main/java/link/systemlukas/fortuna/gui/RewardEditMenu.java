/*
 * Edits one reward of one crate in place: its weight by fixed steps, its rarity by cycling through
 * the configured rarities, its items by copying the main-hand item, and its removal after a
 * confirming second click. Only the crate and reward ids are held, so every render and click looks
 * the reward up again in the registry and sees the latest state. Each change goes through
 * registry.update, then an audit log entry, then render. Leaving, deleting or losing the reward
 * returns to the parent editor menu.
 */
package link.systemlukas.fortuna.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.config.ItemSpec;
import link.systemlukas.fortuna.config.Rarity;
import link.systemlukas.fortuna.config.Reward;
import link.systemlukas.fortuna.crate.ItemFactory;
import link.systemlukas.fortuna.crate.RewardText;
import link.systemlukas.fortuna.util.Format;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Sounds;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/**
 * Per-reward tool: exact weight, rarity, item attachment and deletion. The
 * weight row is six clickable steps (<code>-10 -1 -0.1 | +0.1 +1 +10</code>);
 * shift-click multiplies a step by ten.
 */
final class RewardEditMenu extends Menu {

    /**
     * The steps pair by index with STEP_SLOTS: slot 10 subtracts 10 and slot 16 adds 10. Slot 13,
     * between the two halves, shows the current weight.
     */
    private static final double[] STEPS = {-10, -1, -0.1, 0.1, 1, 10};
    private static final int[] STEP_SLOTS = {10, 11, 12, 14, 15, 16};

    private final EditorContext ctx;
    private final EditorMenu parent;
    private final String crateId;
    private final String rewardId;
    /**
     * The first click on the delete slot arms this flag. A weight change or a refused delete
     * clears it. While it is set, the slot shows TNT and the next click there removes the reward.
     */
    private boolean confirmDelete;

    RewardEditMenu(EditorContext ctx, EditorMenu parent, String crateId, String rewardId) {
        super(4, Messages.parse("<#e8845a>✎</#e8845a> <dark_gray>Reward <white>" + rewardId));
        this.ctx = ctx;
        this.parent = parent;
        this.crateId = crateId;
        this.rewardId = rewardId;
        render();
    }

    /**
     * Returns null when the crate or the reward no longer exists in the registry; render and click
     * both check for that.
     */
    private Reward reward() {
        Crate c = ctx.registry().get(crateId);
        return c == null ? null : c.reward(rewardId);
    }

    private void render() {
        link.systemlukas.fortuna.Runtime rt = ctx.runtime().get();
        Messages m = rt.messages();
        Style.frame(inventory);
        Crate crate = ctx.registry().get(crateId);
        Reward r = reward();
        // A missing reward leaves only the frame; the next click then sends the player back to the
        // parent.
        if (r == null) {
            return;
        }

        inventory.setItem(4, RewardView.item(rt, crate, r, true));

        for (int i = 0; i < STEPS.length; i++) {
            double s = STEPS[i];
            inventory.setItem(STEP_SLOTS[i], Style.named(
                    s < 0 ? Material.RED_CONCRETE : Material.LIME_CONCRETE,
                    m.plain(s < 0 ? "gui.editor.weight-minus" : "gui.editor.weight-plus",
                            Messages.text("n", Format.amount(Math.abs(s)))),
                    m.plainList("gui.editor.weight-lore")));
        }
        inventory.setItem(13, Style.named(Material.COMPARATOR,
                m.plain("gui.editor.weight", Messages.text("weight", Format.amount(r.weight()))),
                List.of(m.plain("gui.reward.chance",
                        Messages.text("chance", Format.percent(RewardView.percent(crate, r)))))));

        Rarity rarity = rt.settings().rarities().get(r.rarity());
        Material pane = Material.matchMaterial(rarity.pane());
        inventory.setItem(20, Style.named(pane == null ? Material.GRAY_STAINED_GLASS_PANE : pane,
                m.plain("gui.editor.rarity", Messages.component("rarity", RewardText.rarityLabel(rarity))),
                m.plainList("gui.editor.rarity-lore")));

        inventory.setItem(22, Style.named(Material.HOPPER,
                m.plain("gui.editor.add-item"), m.plainList("gui.editor.add-item-lore")));

        inventory.setItem(24, Style.named(confirmDelete ? Material.TNT : Material.RED_DYE,
                m.plain(confirmDelete ? "gui.editor.delete-confirm" : "gui.editor.delete"),
                m.plainList("gui.editor.delete-lore")));

        inventory.setItem(31, Style.named(Material.ARROW, m.plain("gui.back"), null));
    }

    @Override
    public void click(Player player, int slot, ClickType type) {
        link.systemlukas.fortuna.Runtime rt = ctx.runtime().get();
        Reward r = reward();
        if (r == null) {
            parent.reopen(player);
            return;
        }
        Sounds.play(player, rt.settings().gui().soundClick(), 0.5f, 1.3f);

        for (int i = 0; i < STEP_SLOTS.length; i++) {
            // A shift-click scales the step by ten. From weight 1.0, a -0.1 step gives 0.9, while
            // a shift-click on -1 gives -9, which the clamp raises to 0.001.
            if (slot == STEP_SLOTS[i]) {
                // Round to three decimals, then clamp into the allowed weight range.
                double next = Math.max(0.001, Math.min(1e6,
                        Math.round((r.weight() + STEPS[i] * (type.isShiftClick() ? 10 : 1)) * 1000.0) / 1000.0));
                ctx.registry().update(crateId, c -> c.mapReward(rewardId, x -> x.withWeight(next)));
                ctx.audit().log(player.getName(), "EDIT_WEIGHT", crateId + "/" + rewardId,
                        r.weight() + " -> " + next);
                // Any weight change disarms a pending delete, so a later delete click must be
                // confirmed again.
                confirmDelete = false;
                render();
                return;
            }
        }

        switch (slot) {
            case 20 -> {
                // Rarities are ordered by ascending rank. A left click moves to the next one and a
                // right click to the previous, wrapping through floorMod. With three rarities, a
                // right click from index 0 gives floorMod(-1, 3) = 2.
                List<Rarity> ordered = rt.settings().rarities().values().stream()
                        .sorted(Comparator.comparingInt(Rarity::rank)).toList();
                // If the reward's rarity id is not configured, cur stays 0 and the cycle starts
                // from the lowest rank.
                int cur = 0;
                for (int i = 0; i < ordered.size(); i++) {
                    if (ordered.get(i).id().equals(r.rarity())) {
                        cur = i;
                    }
                }
                Rarity next = ordered.get(Math.floorMod(cur + (type.isRightClick() ? -1 : 1), ordered.size()));
                ctx.registry().update(crateId, c -> c.mapReward(rewardId, x -> x.withRarity(next)));
                ctx.audit().log(player.getName(), "EDIT_RARITY", crateId + "/" + rewardId,
                        r.rarity() + " -> " + next.id());
            }
            case 22 -> {
                ItemStack hand = player.getInventory().getItemInMainHand();
                // An empty hand sends a hint and falls through to render without changing the
                // reward.
                if (hand.getType().isAir()) {
                    player.sendMessage(rt.messages().chat("editor.hold-item"));
                    break;
                }
                ItemSpec spec = ItemFactory.capture(hand);
                // The item list is copied and appended to, and the Reward is rebuilt with every
                // other field unchanged.
                ctx.registry().update(crateId, c -> c.mapReward(rewardId, x -> {
                    List<ItemSpec> items = new ArrayList<>(x.items());
                    items.add(spec);
                    return new Reward(x.id(), x.rarity(), x.rank(), x.weight(), x.name(), x.display(), items,
                            x.money(), x.xp(), x.xpLevels(), x.commands(), x.permissions());
                }));
                ctx.audit().log(player.getName(), "EDIT_ITEM", crateId + "/" + rewardId, spec.material());
            }
            case 24 -> {
                // The first click only arms the confirmation; the render below swaps the icon to
                // TNT.
                if (!confirmDelete) {
                    confirmDelete = true;
                    break;
                }
                Crate crate = ctx.registry().get(crateId);
                // When this is the crate's only reward, removal is refused and the confirmation is
                // disarmed.
                if (crate.rewards().size() <= 1) {
                    // A crate must keep at least one reward.
                    player.sendMessage(rt.messages().chat("editor.last-reward"));
                    confirmDelete = false;
                    break;
                }
                ctx.registry().update(crateId, c -> c.withoutReward(rewardId));
                ctx.audit().log(player.getName(), "EDIT_REMOVE", crateId + "/" + rewardId, null);
                // Returns directly because the reward is gone, so re-rendering this menu would
                // show only the frame.
                parent.reopen(player);
                return;
            }
            case 31 -> {
                parent.reopen(player);
                return;
            }
            // Unhandled slots return before render, so nothing is redrawn for them.
            default -> {
                return;
            }
        }
        render();
    }
}
