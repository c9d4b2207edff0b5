/*
 * Handles the /lottery command and its tab completion. Messages and settings come from one runtime
 * snapshot taken per call, and the lottery-enabled check gates every subcommand. With no argument
 * the lottery menu opens. Player-only actions run through withPlayer, and the draw, settime and
 * addpool branches first require fortuna.admin.lottery. Completion lists the same subcommands but
 * hides those three from senders without that permission.
 */
package link.systemlukas.fortuna.command;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import link.systemlukas.fortuna.config.Settings;
import link.systemlukas.fortuna.gui.HistoryMenu;
import link.systemlukas.fortuna.gui.LotteryContext;
import link.systemlukas.fortuna.gui.LotteryMenu;
import link.systemlukas.fortuna.lottery.LotteryService;
import link.systemlukas.fortuna.storage.LotteryStore;
import link.systemlukas.fortuna.util.Durations;
import link.systemlukas.fortuna.util.Format;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.TimeFormat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /lottery buy, info, history, claim, bar and the staff controls. */
public final class LotteryCommand implements CommandExecutor, TabCompleter {

    /**
     * The list order is the order of suggestions. The draw, settime and addpool entries are
     * filtered out per sender in onTabComplete.
     */
    private static final List<String> SUBS =
            List.of("buy", "info", "history", "claim", "bar", "draw", "settime", "addpool");

    private final LotteryContext ctx;
    private final LotteryService service;

    public LotteryCommand(LotteryContext ctx) {
        this.ctx = ctx;
        this.service = ctx.service();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Read once per invocation, so every branch below uses the same messages and settings.
        link.systemlukas.fortuna.Runtime rt = ctx.runtime().get();
        Messages m = rt.messages();
        // This check comes before dispatch, so even staff subcommands are refused while the
        // lottery is disabled.
        if (!service.enabled()) {
            sender.sendMessage(m.chat("lottery.disabled"));
            return true;
        }
        // Locale.ROOT keeps lowercasing independent of the server locale, so "BUY" still matches
        // "buy" under locales such as Turkish.
        String sub = args.length == 0 ? "gui" : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "gui" -> withPlayer(sender, m, p -> new LotteryMenu(ctx, p).open(p));
            case "buy" -> withPlayer(sender, m, p -> {
                // Remaining allowance, clamped at zero. For example, with a maximum of 10 and 7
                // owned this is 3; with 12 owned it is 0, and "max" then fails the n < 1 check.
                int left = Math.max(0, rt.settings().lottery().maxTicketsPerPlayer()
                        - service.ticketsOf(p.getUniqueId()));
                // No amount means one ticket, and unparsable text becomes -1. A number above the
                // remaining allowance is passed to service.buy unchanged.
                int n = args.length > 1
                        ? (args[1].equalsIgnoreCase("max") ? left : parse(args[1]))
                        : 1;
                if (n < 1) p.sendMessage(m.chat("error.amount"));
                else service.buy(p, n);
            });
            case "info" -> info(sender, rt);
            case "history" -> withPlayer(sender, m, p -> new HistoryMenu(ctx, p).open(p));
            case "claim" -> withPlayer(sender, m, p -> {
                service.claimFor(p);
                p.sendMessage(m.chat("lottery.claim-check"));
            });
            case "bar" -> withPlayer(sender, m, p -> {
                // A player with no cached state counts as having the bar on, so a bare toggle
                // turns it off.
                boolean current = ctx.cache().get(p.getUniqueId()).map(s -> s.lotteryBar).orElse(true);
                // Only "on" enables the bar. Any other second argument, such as "off" or a typo,
                // disables it.
                boolean next = args.length > 1 ? args[1].equalsIgnoreCase("on") : !current;
                // The cached value changes only when an entry exists, but the player store is
                // written either way.
                ctx.cache().get(p.getUniqueId()).ifPresent(s -> s.lotteryBar = next);
                ctx.players().setLotteryBar(p.getUniqueId(), next);
                p.sendMessage(m.chat(next ? "lottery.bar-enabled" : "lottery.bar-disabled"));
            });
            case "draw" -> {
                if (!sender.hasPermission("fortuna.admin.lottery")) {
                    sender.sendMessage(m.chat("error.no-permission"));
                    return true;
                }
                // drawNow returning false means a draw could not start, which is reported as busy.
                sender.sendMessage(m.chat(service.drawNow() ? "lottery.admin-draw"
                        : "lottery.admin-busy"));
            }
            case "settime" -> {
                if (!sender.hasPermission("fortuna.admin.lottery")) {
                    sender.sendMessage(m.chat("error.no-permission"));
                    return true;
                }
                try {
                    // A missing argument is parsed as an empty string. Any
                    // IllegalArgumentException from parsing is answered with the usage line.
                    Duration d = Durations.parse(args.length > 1 ? args[1] : "");
                    service.setNextDraw(Instant.now().plus(d));
                    sender.sendMessage(m.chat("lottery.admin-settime",
                            Messages.text("time", TimeFormat.compact(d))));
                } catch (IllegalArgumentException e) {
                    sender.sendMessage(m.chat("cmd.usage",
                            Messages.text("usage", "/lottery settime <30s|10m|1h>")));
                }
            }
            case "addpool" -> {
                if (!sender.hasPermission("fortuna.admin.lottery")) {
                    sender.sendMessage(m.chat("error.no-permission"));
                    return true;
                }
                try {
                    // With no argument the text "x" makes BigDecimal throw NumberFormatException.
                    // Zero and negative amounts are turned into the same exception, so all three
                    // cases end at the usage line.
                    BigDecimal amount = new BigDecimal(args.length > 1 ? args[1] : "x");
                    if (amount.signum() <= 0) throw new NumberFormatException();
                    service.addToPool(amount, sender.getName());
                    sender.sendMessage(m.chat("lottery.admin-addpool",
                            Messages.component("amount", service.money(amount))));
                } catch (NumberFormatException e) {
                    sender.sendMessage(m.chat("cmd.usage",
                            Messages.text("usage", "/lottery addpool <amount>")));
                }
            }
            default -> sender.sendMessage(m.chat("cmd.unknown", Messages.text("label", label)));
        }
        return true;
    }

    /**
     * Returns -1 for non-numeric text so callers reject it through the same n < 1 check as zero.
     */
    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Non-player senders such as the console get an error instead of running the action.
     */
    private void withPlayer(CommandSender sender, Messages m, Consumer<Player> action) {
        if (sender instanceof Player p) {
            action.accept(p);
        } else {
            sender.sendMessage(m.chat("error.players-only"));
        }
    }

    private void info(CommandSender sender, link.systemlukas.fortuna.Runtime rt) {
        Messages m = rt.messages();
        Settings.Lottery cfg = rt.settings().lottery();
        LotteryStore.Round round = service.round();
        // Senders that are not players are shown 0 tickets of their own.
        int mine = sender instanceof Player p ? service.ticketsOf(p.getUniqueId()) : 0;

        sender.sendMessage(m.bare("lottery.info-header", Messages.text("round", round.id())));
        sender.sendMessage(m.bare("lottery.info-pool", Messages.component("pool", service.money(round.pool()))));
        sender.sendMessage(m.bare("lottery.info-draw",
                Messages.text("time", TimeFormat.compact(service.untilDraw()))));
        sender.sendMessage(m.bare("lottery.info-tickets",
                Messages.text("tickets", round.ticketsSold()),
                Messages.text("players", round.participants()),
                Messages.text("mine", mine),
                Messages.text("max", cfg.maxTicketsPerPlayer())));
        sender.sendMessage(m.bare("lottery.info-price",
                Messages.component("price", service.money(cfg.ticketPrice())),
                Messages.text("house", Format.amount(cfg.housePercent()))));

        // No line is printed when there is no previous round. An undrawn round uses a different
        // message key but gets the same placeholders.
        LotteryService.Last last = service.last();
        if (last != null) {
            sender.sendMessage(m.bare(last.drawn() ? "lottery.info-last" : "lottery.info-last-none",
                    Messages.text("round", last.roundId()),
                    Messages.text("winners", String.join(", ", last.winners())),
                    Messages.component("amount", service.money(last.topPrize()))));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First argument: subcommands whose name starts with the lowercased input, with staff
        // entries kept only for permitted senders.
        if (args.length == 1) {
            return SUBS.stream()
                    .filter(s -> !List.of("draw", "settime", "addpool").contains(s)
                            || sender.hasPermission("fortuna.admin.lottery"))
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        // Second-argument suggestions exist only for buy, bar and settime. Anything else gets an
        // empty list.
        if (args.length == 2 && args[0].equalsIgnoreCase("buy")) return List.of("1", "5", "10", "max");
        if (args.length == 2 && args[0].equalsIgnoreCase("bar")) return List.of("on", "off");
        if (args.length == 2 && args[0].equalsIgnoreCase("settime")) return List.of("30s", "5m", "1h");
        return List.of();
    }
}
