/*
 * Handles the /crate command and its tab completion by dispatching the first argument to one
 * handler per subcommand. Each handler checks whether the sender must be a player and which
 * permission applies, parses its arguments, and then either answers at once or chains
 * CompletableFutures from the stores and services. Replies sent from inside those future callbacks
 * go through targets.reply, never sender.sendMessage. Messages and settings come from the Runtime
 * returned by the supplier on each call. Tab completion mirrors the argument positions that the
 * handlers parse.
 */
package link.systemlukas.fortuna.command;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import link.systemlukas.fortuna.FortunaPlugin;
import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.config.Settings;
import link.systemlukas.fortuna.crate.CrateDisplays;
import link.systemlukas.fortuna.crate.CrateRegistry;
import link.systemlukas.fortuna.crate.CrateService;
import link.systemlukas.fortuna.crate.KeyService;
import link.systemlukas.fortuna.crate.PlayerCache;
import link.systemlukas.fortuna.gui.EditorContext;
import link.systemlukas.fortuna.gui.EditorMenu;
import link.systemlukas.fortuna.gui.PreviewMenu;
import link.systemlukas.fortuna.gui.StatsMenu;
import link.systemlukas.fortuna.storage.AuditStore;
import link.systemlukas.fortuna.storage.KeyStore;
import link.systemlukas.fortuna.storage.LocationStore;
import link.systemlukas.fortuna.storage.OpenStore;
import link.systemlukas.fortuna.storage.PlayerStore;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Sched;
import link.systemlukas.fortuna.util.TimeFormat;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /crate — player commands and admin subcommands. */
public final class CrateCommand implements CommandExecutor, TabCompleter {

  /**
   * Prints epoch milliseconds as month-day and time in the server's default zone, without a year;
   * audit lines use it for each entry's timestamp.
   */
  private static final DateTimeFormatter TIME =
      DateTimeFormatter.ofPattern("MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

  private final FortunaPlugin plugin;
  private final Sched sched;
  /**
   * Read again on every command, and again inside the stats callback, so a different Runtime from
   * the supplier takes effect without rebuilding this executor.
   */
  private final Supplier<Runtime> runtime;
  private final CrateRegistry registry;
  private final CrateDisplays displays;
  private final CrateService crates;
  private final KeyService keyService;
  private final KeyStore keyStore;
  private final OpenStore opens;
  private final LocationStore locations;
  private final AuditStore audit;
  private final PlayerStore players;
  private final PlayerCache cache;
  private final Targets targets;

  public CrateCommand(
      FortunaPlugin plugin,
      Sched sched,
      Supplier<Runtime> runtime,
      CrateRegistry registry,
      CrateDisplays displays,
      CrateService crates,
      KeyService keyService,
      KeyStore keyStore,
      OpenStore opens,
      LocationStore locations,
      AuditStore audit,
      PlayerStore players,
      PlayerCache cache) {
    this.plugin = plugin;
    this.sched = sched;
    this.runtime = runtime;
    this.registry = registry;
    this.displays = displays;
    this.crates = crates;
    this.keyService = keyService;
    this.keyStore = keyStore;
    this.opens = opens;
    this.locations = locations;
    this.audit = audit;
    this.players = players;
    this.cache = cache;
    // Built here from the player store and scheduler rather than injected; every name lookup and
    // async reply in this class goes through it.
    this.targets = new Targets(players, sched);
  }

  /**
   * First-argument completions, filtered per sender by permitted. The aliases "view" and "balance"
   * are accepted by onCommand but not suggested.
   */
  private static final List<String> SUBS =
      List.of(
          "help", "list", "preview", "keys", "stats", "free", "give", "take", "place", "remove",
          "edit", "reload", "audit", "open", "resetpity");

  /**
   * With no arguments the sender gets help. The subcommand is lowercased with Locale.ROOT so
   * matching does not depend on the server locale.
   */
  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    var rt = runtime.get();
    Messages m = rt.messages();
    String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
    switch (sub) {
      case "help" -> help(sender, m);
      case "list" -> list(sender, rt);
      case "preview", "view" -> preview(sender, rt, args);
      case "keys", "balance" -> keys(sender, rt, args);
      case "stats" -> stats(sender, rt, args);
      case "free" -> free(sender, rt);
      case "give" -> give(sender, rt, args);
      case "take" -> take(sender, rt, args);
      case "place" -> place(sender, rt, args);
      case "remove" -> remove(sender, rt);
      case "edit" -> edit(sender, rt, args);
      case "reload" -> reload(sender, m);
      case "audit" -> audit(sender, rt, args);
      case "open" -> open(sender, rt, args);
      case "resetpity" -> resetPity(sender, rt, args);
      default -> sender.sendMessage(m.chat("cmd.unknown", Messages.text("label", label)));
    }
    // Always true, including for unknown subcommands, so Bukkit never adds its own usage message;
    // errors are sent as chat messages instead.
    return true;
  }

  /**
   * Sends the shared no-permission message on failure, so callers only need to return when this is
   * false.
   */
  private boolean allowed(CommandSender sender, String permission, Messages m) {
    if (sender.hasPermission(permission)) {
      return true;
    }
    sender.sendMessage(m.chat("error.no-permission"));
    return false;
  }

  /**
   * The help lines use the broad fortuna.use and fortuna.admin nodes, while each subcommand checks
   * its own node when run. The listing therefore decides only what is shown, not what may be run.
   */
  private void help(CommandSender sender, Messages m) {
    sender.sendMessage(m.bare("cmd.help-header"));
    for (String key : List.of("list", "preview", "keys", "stats", "free")) {
      if (sender.hasPermission("fortuna.use")) {
        sender.sendMessage(m.bare("cmd.help." + key));
      }
    }
    if (sender.hasPermission("fortuna.admin")) {
      for (String key :
          List.of("give", "take", "place", "remove", "edit", "reload", "audit", "open", "resetpity")) {
        sender.sendMessage(m.bare("cmd.help." + key));
      }
    }
  }

  // --- /crate list -----------------------------------------------------------

  private void list(CommandSender sender, Runtime rt) {
    Messages m = rt.messages();
    sender.sendMessage(m.bare("cmd.list-header"));
    // Key counts come from the in-memory player cache. The console, and players without a cache
    // entry, see 0 for every crate.
    for (Crate c : registry.all()) {
      long keys =
          sender instanceof Player p
              ? cache.get(p.getUniqueId()).map(s -> s.keys(c.id())).orElse(0L)
              : 0;
      sender.sendMessage(
          m.bare(
              "cmd.list-line",
              Messages.component("crate", Messages.parse(c.name())),
              Messages.text("id", c.id()),
              Messages.text("keys", keys),
              Messages.text("rewards", c.rewards().size())));
    }
  }

  // --- /crate preview --------------------------------------------------------

  private void preview(CommandSender sender, Runtime rt, String[] args) {
    Messages m = rt.messages();
    if (!(sender instanceof Player player)) {
      sender.sendMessage(m.chat("error.players-only"));
      return;
    }
    if (!allowed(sender, "fortuna.preview", m)) {
      return;
    }
    // With no crate argument the first crate in registry order is previewed. Only an empty
    // registry then reaches the unknown-crate message, with an empty crate name.
    Crate crate =
        args.length > 1
            ? registry.get(args[1])
            : registry.all().stream().findFirst().orElse(null);
    if (crate == null) {
      player.sendMessage(
          m.chat("error.crate-unknown", Messages.text("crate", args.length > 1 ? args[1] : "")));
      return;
    }
    new PreviewMenu(runtime, cache, crate, player).open(player);
  }

  // --- /crate keys [player] --------------------------------------------------

  private void keys(CommandSender sender, Runtime rt, String[] args) {
    Messages m = rt.messages();
    // Naming another player needs fortuna.admin.keys. Without an argument the sender's own
    // balances are shown.
    if (args.length > 1 && !sender.hasPermission("fortuna.admin.keys")) {
      sender.sendMessage(m.chat("error.no-permission"));
      return;
    }
    // Another player may be offline, so the name is resolved and balances are read from the key
    // store, both asynchronously.
    if (args.length > 1) {
      // Another player's balances are read from the store.
      targets
          .resolve(args[1])
          .thenAccept(
              t -> {
                if (t.isEmpty()) {
                  targets.reply(
                      sender, m.chat("error.player-unknown", Messages.text("player", args[1])));
                  return;
                }
                keyStore
                    .balances(t.get().id())
                    .thenAccept(b -> showKeys(sender, rt, t.get().name(), b));
              });
    } else if (sender instanceof Player p) {
      // The sender's own balances come from the cache. With no cache entry an empty map is passed,
      // and every crate shows 0.
      showKeys(
          sender,
          rt,
          p.getName(),
          cache.get(p.getUniqueId()).map(s -> s.keys).orElse(new HashMap<>()));
    } else {
      sender.sendMessage(m.chat("error.players-only"));
    }
  }

  /**
   * Prints one line for every registered crate, using 0 for ids missing from the map. Balances for
   * ids that are not registered are never shown. Output uses targets.reply because this runs from
   * a future callback when the key store supplies the map.
   */
  private void showKeys(
      CommandSender sender, Runtime rt, String name, Map<String, Long> balances) {
    Messages m = rt.messages();
    targets.reply(sender, m.bare("cmd.keys-header", Messages.text("player", name)));
    for (Crate c : registry.all()) {
      targets.reply(
          sender,
          m.bare(
              "cmd.keys-line",
              Messages.component("crate", Messages.parse(c.name())),
              Messages.text("keys", balances.getOrDefault(c.id(), 0L))));
    }
  }

  // --- /crate stats [player] -------------------------------------------------

  private void stats(CommandSender sender, Runtime rt, String[] args) {
    Messages m = rt.messages();
    // Only players can run this, because the result opens as an inventory menu on the viewer.
    if (!(sender instanceof Player viewer)) {
      sender.sendMessage(m.chat("error.players-only"));
      return;
    }
    if (args.length > 1 && !viewer.hasPermission("fortuna.admin.stats")) {
      sender.sendMessage(m.chat("error.no-permission"));
      return;
    }
    // The viewer's own name is also resolved through targets, so both cases share the same async
    // path.
    String name = args.length > 1 ? args[1] : viewer.getName();
    targets
        .resolve(name)
        .thenAccept(
            t -> {
              if (t.isEmpty()) {
                targets.reply(sender, m.chat("error.player-unknown", Messages.text("player", name)));
                return;
              }
              UUID id = t.get().id();
              // The five queries start together and run concurrently. allOf waits for all of them,
              // so each join below returns a finished value without waiting. If any query fails,
              // thenRun is skipped and no menu opens.
              var perCrate = opens.opensPerCrate(id);
              var perRarity = opens.opensPerRarity(id);
              var misses = opens.misses(id);
              var pity = opens.pityTriggers(id);
              var keys = keyStore.balances(id);
              CompletableFuture.allOf(
                      perCrate, perRarity, misses, pity, keys)
                  .thenRun(
                      () ->
                          sched.entity(
                              viewer,
                              () ->
                                  new StatsMenu(
                                          runtime.get(),
                                          registry.all(),
                                          new StatsMenu.Data(
                                              t.get().name(),
                                              perCrate.join(),
                                              perRarity.join(),
                                              misses.join(),
                                              pity.join(),
                                              keys.join()))
                                      .open(viewer)));
            });
  }

  // --- /crate free -----------------------------------------------------------

  private void free(CommandSender sender, Runtime rt) {
    Messages m = rt.messages();
    // The free-key settings are read before the player check, but they are only used after it.
    Settings.FreeKey cfg = rt.settings().keys().free();
    if (!(sender instanceof Player player)) {
      sender.sendMessage(m.chat("error.players-only"));
      return;
    }
    // The free crate is named by id in settings. A disabled feature and an id missing from the
    // registry give the same free.disabled message.
    Crate crate = registry.get(cfg.crate());
    if (!cfg.enabled() || crate == null) {
      player.sendMessage(m.chat("free.disabled"));
      return;
    }
    long now = System.currentTimeMillis();
    // The store receives the current time and the time at which the next claim would be allowed.
    // The callback treats a positive result as milliseconds still to wait and refuses the claim.
    // For example, with a 24 h cooldown claimed 1 h earlier, about 82,800,000 is returned and
    // shown through TimeFormat.compact.
    players
        .tryCooldown(player.getUniqueId(), "free-key", now, now + cfg.cooldown().toMillis())
        .thenAccept(
            remaining -> {
              if (remaining > 0) {
                targets.reply(
                    player,
                    m.chat(
                        "free.cooldown",
                        Messages.text("time", TimeFormat.compact(Duration.ofMillis(remaining)))));
                return;
              }
              // The virtual grant's result is mapped to 0 and discarded, so both branches give one
              // future that done can wait on.
              var done =
                  cfg.virtual()
                      ? keyService.giveVirtual(player.getUniqueId(), crate, cfg.amount(), "free-key").thenApply(b -> 0)
                      : keyService.givePhysical(player, crate, cfg.amount(), "free-key");
              // The claimed message is sent only when the grant completes normally. On failure the
              // player is sent nothing here.
              done.thenRun(
                  () ->
                      targets.reply(
                          player,
                          m.chat(
                              "free.claimed",
                              Messages.text("amount", cfg.amount()),
                              Messages.component("crate", Messages.parse(crate.name())))));
            });
  }

  // --- /crate give -----------------------------------------------------------

  private void give(CommandSender sender, Runtime rt, String[] args) {
    Messages m = rt.messages();
    if (!allowed(sender, "fortuna.admin.keys", m)) {
      return;
    }
    if (args.length < 3) {
      sender.sendMessage(
          m.chat(
              "cmd.usage",
              Messages.text("usage", "/crate give <player> <crate> [amount] [virtual|physical]")));
      return;
    }
    Crate crate = registry.get(args[2]);
    if (crate == null) {
      sender.sendMessage(m.chat("error.crate-unknown", Messages.text("crate", args[2])));
      return;
    }
    // The amount defaults to 1 and must parse within 1 to 10000; see amount.
    int amount = amount(args, 3);
    if (amount < 1) {
      sender.sendMessage(m.chat("error.amount"));
      return;
    }
    // Physical is the default, so only an explicit fifth argument matters. "physical" in any case
    // keeps physical, and any other word, not just "virtual", gives virtual keys.
    boolean physical = args.length > 4 ? args[4].equalsIgnoreCase("physical") : true;
    String actor = sender.getName();

    // Physical keys need a live Player to receive them, so the name must match an online player
    // exactly.
    Player online = Bukkit.getPlayerExact(args[1]);
    if (physical && online == null) {
      sender.sendMessage(m.chat("cmd.physical-needs-online"));
      return;
    }
    if (physical) {
      keyService
          .givePhysical(online, crate, amount, actor)
          .whenComplete(
              (n, e) ->
                  targets.reply(
                      sender,
                      e != null
                          ? m.chat("error.generic")
                          : m.chat(
                              "cmd.give-ok",
                              Messages.text("amount", amount),
                              Messages.component("crate", Messages.parse(crate.name())),
                              Messages.text("player", online.getName()),
                              Messages.text("type", "physical"))));
      return;
    }
    // Virtual keys only need a UUID, so offline players found by targets can receive them too.
    targets
        .resolve(args[1])
        .thenAccept(
            t -> {
              if (t.isEmpty()) {
                targets.reply(
                    sender, m.chat("error.player-unknown", Messages.text("player", args[1])));
                return;
              }
              keyService
                  .giveVirtual(t.get().id(), crate, amount, actor)
                  .whenComplete(
                      (b, e) ->
                          targets.reply(
                              sender,
                              e != null
                                  ? m.chat("error.generic")
                                  : m.chat(
                                      "cmd.give-ok",
                                      Messages.text("amount", amount),
                                      Messages.component("crate", Messages.parse(crate.name())),
                                      Messages.text("player", t.get().name()),
                                      Messages.text("type", "virtual"))));
              // The online recipient is notified as soon as the grant is started, without waiting
              // for it to complete. The sender's confirmation, by contrast, waits for completion.
              Player p = Bukkit.getPlayer(t.get().id());
              if (p != null) {
                targets.reply(
                    p,
                    m.chat(
                        "key.received",
                        Messages.text("amount", amount),
                        Messages.component("crate", Messages.parse(crate.name()))));
              }
            });
  }

  // --- /crate take -----------------------------------------------------------

  private void take(CommandSender sender, Runtime rt, String[] args) {
    Messages m = rt.messages();
    if (!allowed(sender, "fortuna.admin.keys", m)) {
      return;
    }
    if (args.length < 3) {
      sender.sendMessage(
          m.chat("cmd.usage", Messages.text("usage", "/crate take <player> <crate> [amount]")));
      return;
    }
    Crate crate = registry.get(args[2]);
    if (crate == null) {
      sender.sendMessage(m.chat("error.crate-unknown", Messages.text("crate", args[2])));
      return;
    }
    int amount = amount(args, 3);
    if (amount < 1) {
      sender.sendMessage(m.chat("error.amount"));
      return;
    }
    targets
        .resolve(args[1])
        .thenAccept(
            t -> {
              if (t.isEmpty()) {
                targets.reply(
                    sender, m.chat("error.player-unknown", Messages.text("player", args[1])));
                return;
              }
              // The confirmation reports both n, the value the take completes with, and the
              // requested amount. Any exception turns it into the generic error.
              keyService
                  .take(t.get().id(), crate, amount, sender.getName())
                  .whenComplete(
                      (n, e) ->
                          targets.reply(
                              sender,
                              e != null
                                  ? m.chat("error.generic")
                                  : m.chat(
                                      "cmd.take-ok",
                                      Messages.text("taken", n),
                                      Messages.text("amount", amount),
                                      Messages.component("crate", Messages.parse(crate.name())),
                                      Messages.text("player", t.get().name()))));
            });
  }

  /**
   * A missing argument means 1. A non-number, or any number outside 1 to 10000, gives -1, which
   * every caller rejects with error.amount. For example, "500" gives 500, while "0", "20000" and
   * "abc" each give -1.
   */
  private static int amount(String[] args, int index) {
    if (args.length <= index) {
      return 1;
    }
    try {
      int n = Integer.parseInt(args[index]);
      return n < 1 || n > 10000 ? -1 : n;
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  // --- /crate place ----------------------------------------------------------

  private void place(CommandSender sender, Runtime rt, String[] args) {
    Messages m = rt.messages();
    if (!(sender instanceof Player player)) {
      sender.sendMessage(m.chat("error.players-only"));
      return;
    }
    if (!allowed(sender, "fortuna.admin.place", m)) {
      return;
    }
    if (args.length < 2) {
      sender.sendMessage(m.chat("cmd.usage", Messages.text("usage", "/crate place <crate> [keep]")));
      return;
    }
    Crate crate = registry.get(args[1]);
    if (crate == null) {
      sender.sendMessage(m.chat("error.crate-unknown", Messages.text("crate", args[1])));
      return;
    }
    // Only a non-air block within 6 blocks of the player's line of sight counts as a target.
    Block target = player.getTargetBlockExact(6);
    if (target == null || target.getType().isAir()) {
      sender.sendMessage(m.chat("cmd.look-at-block"));
      return;
    }
    // With keep, the targeted block itself becomes the crate. Otherwise the block above it is used
    // and replaced by the crate's material.
    boolean keep = args.length > 2 && args[2].equalsIgnoreCase("keep");
    Block spot = keep ? target : target.getRelative(BlockFace.UP);
    // A spot that already has a display is refused before any block is changed.
    if (displays.at(spot) != null) {
      sender.sendMessage(m.chat("cmd.place-exists"));
      return;
    }
    if (!keep) {
      // An unmatched material name from the crate config falls back to ENDER_CHEST.
      Material mat = Material.matchMaterial(crate.blockMaterial());
      spot.setType(mat == null ? Material.ENDER_CHEST : mat);
    }
    locations
        .add(
            crate.id(),
            spot.getWorld().getName(),
            spot.getX(),
            spot.getY(),
            spot.getZ(),
            player.getName())
        .whenComplete(
            (p, e) -> {
              // A negative placement id from the store is reported as an existing placement, the
              // same message as the check above. An exception gives the generic error.
              if (e != null || p.id() < 0) {
                targets.reply(
                    player, m.chat(e != null ? "error.generic" : "cmd.place-exists"));
                return;
              }
              // The display is registered first and then refreshed for the stored placement, whose
              // coordinates fill the confirmation.
              displays.add(p);
              displays.refresh(p);
              targets.reply(
                  player,
                  m.chat(
                      "cmd.place-ok",
                      Messages.component("crate", Messages.parse(crate.name())),
                      Messages.text("x", p.x()),
                      Messages.text("y", p.y()),
                      Messages.text("z", p.z())));
            });
  }

  // --- /crate remove ---------------------------------------------------------

  private void remove(CommandSender sender, Runtime rt) {
    Messages m = rt.messages();
    if (!(sender instanceof Player player)) {
      sender.sendMessage(m.chat("error.players-only"));
      return;
    }
    if (!allowed(sender, "fortuna.admin.place", m)) {
      return;
    }
    // The crate being looked at, else the nearest one in the world.
    LocationStore.Placement found = null;
    // The block being looked at wins. Only if it has no display is the nearest placement searched.
    Block target = player.getTargetBlockExact(6);
    if (target != null) {
      found = displays.at(target);
    }
    if (found == null) {
      // 25 is a squared distance, so only placements whose block centre is within 5 blocks
      // qualify. For example, a centre 4 blocks away gives 16, which is below 25 and is taken.
      // Each closer match lowers the bound.
      double best = 25;
      for (var p : displays.all()) {
        Location l = displays.location(p);
        if (l != null && l.getWorld() == player.getWorld()) {
          // The location is cloned before 0.5 is added to reach the block centre, so the location
          // returned by displays is not changed.
          double d = l.clone().add(0.5, 0.5, 0.5).distanceSquared(player.getLocation());
          if (d < best) {
            best = d;
            found = p;
          }
        }
      }
    }
    if (found == null) {
      sender.sendMessage(m.chat("cmd.remove-none"));
      return;
    }
    // A final copy of found, so the lambda below can capture it.
    LocationStore.Placement p = found;
    locations
        .remove(p.id(), player.getName())
        .whenComplete(
            (ok, e) ->
                sched.global(
                    () -> {
                      displays.remove(p.id());
                      targets.reply(player, m.chat(e != null ? "error.generic" : "cmd.remove-ok"));
                    }));
  }

  // --- /crate edit -----------------------------------------------------------

  private void edit(CommandSender sender, Runtime rt, String[] args) {
    Messages m = rt.messages();
    if (!(sender instanceof Player player)) {
      sender.sendMessage(m.chat("error.players-only"));
      return;
    }
    if (!allowed(sender, "fortuna.admin.edit", m)) {
      return;
    }
    // Without a crate argument the unknown-crate message is sent with an empty name.
    Crate crate = args.length > 1 ? registry.get(args[1]) : null;
    if (crate == null) {
      sender.sendMessage(
          m.chat("error.crate-unknown", Messages.text("crate", args.length > 1 ? args[1] : "")));
      return;
    }
    new EditorMenu(new EditorContext(runtime, registry, audit), crate).open(player);
  }

  // --- /crate reload ---------------------------------------------------------

  private void reload(CommandSender sender, Messages m) {
    if (!allowed(sender, "fortuna.admin.reload", m)) {
      return;
    }
    // Reloads synchronously and returns a list of problems. Only the first five are shown, but the
    // count covers all of them.
    List<String> problems = plugin.reloadAll();
    if (problems.isEmpty()) {
      sender.sendMessage(m.chat("cmd.reload-ok"));
    } else {
      sender.sendMessage(m.chat("cmd.reload-failed", Messages.text("count", problems.size())));
      problems.stream()
          .limit(5)
          .forEach(p -> sender.sendMessage(Messages.parse("<red> - </red><gray>" + p.replace("<", "\\<"))));
    }
  }

  // --- /crate audit ----------------------------------------------------------

  private void audit(CommandSender sender, Runtime rt, String[] args) {
    Messages m = rt.messages();
    if (!allowed(sender, "fortuna.admin.audit", m)) {
      return;
    }
    // Each argument is tried as a number first. Numbers are clamped to 1 to 50, and anything else
    // becomes the name filter, with the last of each kind winning. For example, "Steve 100" gives
    // a limit of 50 with filter Steve, and "-5" gives a limit of 1.
    int n = 10;
    String filter = null;
    for (int i = 1; i < args.length; i++) {
      try {
        n = Math.max(1, Math.min(50, Integer.parseInt(args[i])));
      } catch (NumberFormatException e) {
        filter = args[i];
      }
    }
    String f = filter;
    int limit = n;
    // audit.recent receives an empty list without a filter. Otherwise it receives the raw text
    // plus, when that text resolves to a player, the player's UUID string.
    var filters =
        f == null
            ? CompletableFuture.completedFuture(List.<String>of())
            : targets
                .resolve(f)
                .thenApply(t -> t.isPresent() ? List.of(f, t.get().id().toString()) : List.of(f));
    filters
        .thenCompose(list -> audit.recent(limit, list))
        .thenCompose(
            entries -> {
              // Actor and target UUIDs from all entries are collected into a set, so names are
              // fetched with one names call. Values that are not UUIDs are printed as stored.
              Set<UUID> ids = new HashSet<>();
              for (var e : entries) {
                uuid(e.actor()).ifPresent(ids::add);
                uuid(e.target()).ifPresent(ids::add);
              }
              return players
                  .names(ids)
                  .thenAccept(
                      names -> {
                        targets.reply(
                            sender, m.bare("cmd.audit-header", Messages.text("n", entries.size())));
                        for (var e : entries) {
                          targets.reply(
                              sender,
                              m.bare(
                                  "cmd.audit-line",
                                  Messages.text(
                                      "time", TIME.format(Instant.ofEpochMilli(e.at()))),
                                  Messages.text("actor", named(e.actor(), names)),
                                  Messages.text("action", e.action()),
                                  Messages.text(
                                      "target",
                                      e.target() == null ? "-" : named(e.target(), names)),
                                  Messages.text("detail", e.detail() == null ? "" : e.detail())));
                        }
                      });
            });
  }

  /**
   * Null and unparseable strings both give empty, so free-text actors such as "CONSOLE" pass
   * through named unchanged.
   */
  private static Optional<UUID> uuid(String s) {
    try {
      return s == null ? Optional.empty() : Optional.of(UUID.fromString(s));
    } catch (IllegalArgumentException e) {
      return Optional.empty();
    }
  }

  /**
   * A UUID with a known name prints the name. A UUID without one prints its first 8 characters,
   * and any other string prints as is. For example, an unknown UUID starting 1b4e28ba-2fa1 prints
   * "1b4e28ba".
   */
  private static String named(String s, Map<UUID, String> names) {
    return uuid(s).map(id -> names.getOrDefault(id, s.substring(0, 8))).orElse(s);
  }

  // --- /crate open -----------------------------------------------------------

  private void open(CommandSender sender, Runtime rt, String[] args) {
    Messages m = rt.messages();
    if (!(sender instanceof Player player)) {
      sender.sendMessage(m.chat("error.players-only"));
      return;
    }
    if (!allowed(sender, "fortuna.admin.open", m)) {
      return;
    }
    Crate crate = args.length > 1 ? registry.get(args[1]) : null;
    if (crate == null) {
      sender.sendMessage(
          m.chat("error.crate-unknown", Messages.text("crate", args.length > 1 ? args[1] : "")));
      return;
    }
    // Everything after the sender, permission and crate-id checks is left to crates.tryOpen.
    crates.tryOpen(player, crate, null);
  }

  // --- /crate resetpity ------------------------------------------------------

  private void resetPity(CommandSender sender, Runtime rt, String[] args) {
    Messages m = rt.messages();
    if (!allowed(sender, "fortuna.admin.keys", m)) {
      return;
    }
    if (args.length < 2) {
      sender.sendMessage(
          m.chat("cmd.usage", Messages.text("usage", "/crate resetpity <player> [crate]")));
      return;
    }
    if (args.length > 2 && registry.get(args[2]) == null) {
      sender.sendMessage(m.chat("error.crate-unknown", Messages.text("crate", args[2])));
      return;
    }
    targets
        .resolve(args[1])
        .thenAccept(
            t -> {
              if (t.isEmpty()) {
                targets.reply(
                    sender, m.chat("error.player-unknown", Messages.text("player", args[1])));
                return;
              }
              // One named crate (null if a reload dropped it since the check above) or every crate.
              List<Crate> list =
                  args.length > 2
                      ? Collections.singletonList(registry.get(args[2]))
                      : new ArrayList<>(registry.all());
              for (Crate c : list) {
                if (c != null) {
                  // The cached miss count is zeroed only after the store reset completes. If the
                  // player has no cache entry, only the store changes.
                  opens
                      .resetPity(t.get().id(), c.id())
                      .thenRun(
                          () -> cache.get(t.get().id()).ifPresent(s -> s.misses.put(c.id(), 0)));
                  // The audit entry is written per crate straight away, without waiting for the
                  // reset to finish.
                  audit.log(sender.getName(), "PITY_RESET", t.get().name(), c.id());
                }
              }
              // Sent once, before the per-crate resets have necessarily completed.
              targets.reply(
                  sender, m.chat("cmd.pity-reset", Messages.text("player", t.get().name())));
            });
  }

  // --- tab completion --------------------------------------------------------

  @Override
  public List<String> onTabComplete(
      CommandSender sender, Command command, String alias, String[] args) {
    // The first argument completes to the subcommands this sender may use.
    if (args.length == 1) {
      return filter(SUBS.stream().filter(s -> permitted(s, sender)).toList(), args[0]);
    }
    String sub = args[0].toLowerCase(Locale.ROOT);
    List<String> crateIds = registry.all().stream().map(Crate::id).toList();
    // Player-name suggestions cover online players only, although the handlers also resolve
    // offline names.
    List<String> names = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    return switch (sub) {
      case "preview", "edit", "open" -> args.length == 2 ? filter(crateIds, args[1]) : List.of();
      // Suggestions follow the argument order give parses: player, crate, amount, then key type.
      // The amounts offered are only examples.
      case "give" ->
          args.length == 2
              ? filter(names, args[1])
              : args.length == 3
                  ? filter(crateIds, args[2])
                  : args.length == 4
                      ? filter(List.of("1", "5", "10"), args[3])
                      : args.length == 5
                          ? filter(List.of("physical", "virtual"), args[4])
                          : List.of();
      case "take" ->
          args.length == 2
              ? filter(names, args[1])
              : args.length == 3 ? filter(crateIds, args[2]) : List.of();
      case "place" ->
          args.length == 2
              ? filter(crateIds, args[1])
              : args.length == 3 ? filter(List.of("keep"), args[2]) : List.of();
      // All four take a player second. Only resetpity also takes a crate id third.
      case "keys", "stats", "audit", "resetpity" ->
          args.length == 2
              ? filter(names, args[1])
              : args.length == 3 && sub.equals("resetpity")
                  ? filter(crateIds, args[2])
                  : List.of();
      default -> List.of();
    };
  }

  /**
   * Player subcommands, and anything not listed, default to true. keys and stats are therefore
   * always offered, even though their player-argument form needs an admin node.
   */
  private static boolean permitted(String sub, CommandSender s) {
    return switch (sub) {
      case "give", "take", "resetpity" -> s.hasPermission("fortuna.admin.keys");
      case "place", "remove" -> s.hasPermission("fortuna.admin.place");
      case "edit" -> s.hasPermission("fortuna.admin.edit");
      case "reload" -> s.hasPermission("fortuna.admin.reload");
      case "audit" -> s.hasPermission("fortuna.admin.audit");
      case "open" -> s.hasPermission("fortuna.admin.open");
      default -> true;
    };
  }

  /**
   * Case-insensitive prefix match, so an empty prefix returns every option.
   */
  private static List<String> filter(List<String> options, String prefix) {
    String p = prefix.toLowerCase(Locale.ROOT);
    return options.stream().filter(o -> o.toLowerCase(Locale.ROOT).startsWith(p)).toList();
  }
}
