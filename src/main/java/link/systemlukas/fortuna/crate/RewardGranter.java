package link.systemlukas.fortuna.crate;

import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import link.systemlukas.fortuna.config.ItemSpec;
import link.systemlukas.fortuna.config.Reward;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Sched;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hands a final {@link Reward} to the player: item stacks built through {@link ItemFactory}, money, XP, permission
 * grants, and console commands.
 */
public final class RewardGranter {
    // Only names matching this are substituted into console commands.
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_.]{1,32}");

    private final JavaPlugin plugin;
    private final Logger log;
    private final Economy economy;
    private final Sched sched;

    public RewardGranter(JavaPlugin plugin, Economy economy, Sched sched) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.economy = economy;
        this.sched = sched;
    }

    /**
     * Grants items, money, XP, levels, permissions, then commands. A failing part only logs a
     * warning and the remaining parts are still granted.
     */
    public void grant(Player player, String crateId, Reward reward) {
        TagResolver[] tags = {
                Messages.text("player", player.getName()),
                Messages.text("crate", crateId),
                Messages.text("reward", reward.id())};
        for (ItemSpec spec : reward.items()) {
            // The tags let item names and lore use the player, crate and reward placeholders.
            ItemStack stack = ItemFactory.build(spec, tags);
            Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack);
            // Overflow is dropped at the player's feet rather than lost.
            leftover.values()
                    .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
        }
        if (reward.hasMoney()) {
            EconomyHook eco = economy.economy();
            // Without an economy the money is skipped and only logged. The rest of the reward is
            // still given.
            if (eco == null) {
                log.warning("Reward " + crateId + "/" + reward.id() + " has money but Vault/an economy plugin is missing");
            } else if (!eco.deposit(player, reward.money())) {
                log.warning("Economy refused to pay " + reward.money() + " to " + player.getName());
            }
        }
        if (reward.xp() > 0) {
            player.giveExp(reward.xp());
        }
        if (reward.xpLevels() > 0) {
            player.giveExpLevels(reward.xpLevels());
        }
        for (String node : reward.permissions()) {
            // A false result is logged as a missing permission provider and the loop moves on to
            // the next node.
            if (!economy.grantPermission(player, node)) {
                log.warning("Reward " + crateId + "/" + reward.id() + " grants permission '" + node
                        + "' but no Vault permission provider (e.g. LuckPerms) is installed");
            }
        }
        if (!reward.commands().isEmpty()) {
            runCommands(player, crateId, reward);
        }
    }

    /**
     * Runs the reward's commands from the console with {player}, {uuid}, {crate} and {reward} filled in.
     */
    private void runCommands(Player player, String crateId, Reward reward) {
        String name = player.getName();
        // {player} becomes part of a console command line, so the name has to be a plain username;
        // otherwise a crafted name could inject extra console commands.
        if (!SAFE_NAME.matcher(name).matches()) {
            log.warning("Skipping reward commands for unusual player name '" + name + "'");
            return;
        }
        // Name and uuid are captured now, so the scheduled task does not read the player later.
        String uuid = player.getUniqueId().toString();
        // Commands are dispatched on the global scheduler.
        sched.global(() -> {
            for (String template : reward.commands()) {
                // Every occurrence of each placeholder is replaced literally. Unknown placeholders
                // stay as written.
                String command = template
                        .replace("{player}", name)
                        .replace("{uuid}", uuid)
                        .replace("{crate}", crateId)
                        .replace("{reward}", reward.id());
                // A failed command is logged and the remaining commands still run.
                if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
                    log.warning("Reward command failed or unknown: /" + command);
                }
            }
        });
    }

}
