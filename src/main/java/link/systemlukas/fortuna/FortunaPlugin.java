/*
 * Starts, reloads and stops the plugin. onEnable validates config.yml and crates.yml, opens the
 * database, and then builds the stores, services, listeners and commands around it. Each consumer
 * gets a supplier that reads the current Runtime field. reloadAll checks both files again and,
 * only when both pass, refills the registry and swaps in a new Runtime, so consumers built at
 * enable see new settings and messages on their next read without being rebuilt. A validation or
 * database failure disables the plugin and returns early, leaving later fields null, which is why
 * onDisable checks each one.
 */
package link.systemlukas.fortuna;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import link.systemlukas.fortuna.command.CrateCommand;
import link.systemlukas.fortuna.command.LotteryCommand;
import link.systemlukas.fortuna.config.Crate;
import link.systemlukas.fortuna.config.CrateLoader;
import link.systemlukas.fortuna.config.LoadResult;
import link.systemlukas.fortuna.config.Settings;
import link.systemlukas.fortuna.config.SettingsLoader;
import link.systemlukas.fortuna.crate.CrateDisplays;
import link.systemlukas.fortuna.crate.CrateRegistry;
import link.systemlukas.fortuna.crate.CrateService;
import link.systemlukas.fortuna.crate.Economy;
import link.systemlukas.fortuna.crate.KeyItems;
import link.systemlukas.fortuna.crate.KeyService;
import link.systemlukas.fortuna.crate.PlayerCache;
import link.systemlukas.fortuna.crate.RewardGranter;
import link.systemlukas.fortuna.crate.RewardText;
import link.systemlukas.fortuna.gui.LotteryContext;
import link.systemlukas.fortuna.gui.MenuListener;
import link.systemlukas.fortuna.gui.MenuTicker;
import link.systemlukas.fortuna.listener.CrateListener;
import link.systemlukas.fortuna.listener.PlayerListener;
import link.systemlukas.fortuna.lottery.LotteryService;
import link.systemlukas.fortuna.placeholder.FortunaExpansion;
import link.systemlukas.fortuna.storage.AuditStore;
import link.systemlukas.fortuna.storage.Database;
import link.systemlukas.fortuna.storage.KeyStore;
import link.systemlukas.fortuna.storage.LocationStore;
import link.systemlukas.fortuna.storage.LotteryStore;
import link.systemlukas.fortuna.storage.OpenStore;
import link.systemlukas.fortuna.storage.PlayerStore;
import link.systemlukas.fortuna.storage.StorageFactory;
import link.systemlukas.fortuna.util.Messages;
import link.systemlukas.fortuna.util.Sched;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Composition root: loads and validates the configuration, wires every subsystem,
 * binds the commands, registers the listeners and the PlaceholderAPI expansion, and
 * reloads by building a fresh {@link Runtime} that replaces the old one in a single
 * volatile write.
 */
public final class FortunaPlugin extends JavaPlugin {

    /**
     * Read through the () -> runtime suppliers, possibly from other threads. Volatile makes the
     * single assignment in reloadAll visible to them, so a reader sees either the old snapshot or
     * the new one as a whole, never a mix.
     */
    private volatile Runtime runtime;
    /**
     * Opened once in onEnable and kept across reloads; reloadAll only warns when the storage
     * settings differ.
     */
    private Database database;
    /**
     * Kept as fields, not locals, because onDisable and reloadAll reach them after onEnable
     * returns.
     */
    private CrateRegistry registry;
    private CrateDisplays displays;
    private CrateService crates;
    /**
     * Stays null unless PlaceholderAPI was enabled at startup; onDisable relies on that null to
     * skip unregistering.
     */
    private FortunaExpansion expansion;

    @Override
    public void onEnable() {
        // Writes config.yml only when it is missing. crates.yml is checked first because
        // saveResource with replace=false logs a warning if the file already exists.
        saveDefaultConfig();
        File cratesFile = new File(getDataFolder(), "crates.yml");
        if (!cratesFile.exists()) saveResource("crates.yml", false);

        // Settings are loaded first because the crate parse below needs their rarities, key
        // material and glow flag.
        LoadResult<Settings> settingsResult = SettingsLoader.load(getConfig());
        settingsResult.warnings().forEach(w -> getLogger().warning("config.yml " + w));
        if (!settingsResult.ok()) {
            fail("config.yml", settingsResult.errors());
            return;
        }
        Settings settings = settingsResult.value();

        Sched sched = new Sched(this);
        registry = new CrateRegistry(cratesFile.toPath(), getLogger(), sched);

        LoadResult<Map<String, Crate>> cratesResult = CrateLoader.load(
                YamlConfiguration.loadConfiguration(cratesFile),
                settings.rarities(), settings.keys().material(), settings.keys().glow());
        cratesResult.warnings().forEach(w -> getLogger().warning("crates.yml " + w));
        if (!cratesResult.ok()) {
            fail("crates.yml", cratesResult.errors());
            return;
        }
        registry.replaceAll(cratesResult.value());

        // The database opens only after both files have validated, so a broken configuration never
        // opens a connection.
        try {
            database = StorageFactory.create(settings.storage(), getDataFolder().toPath(), getLogger());
        } catch (Exception e) {
            getLogger().severe("Could not open the "
                    + settings.storage().type().name().toLowerCase() + " database: " + e.getMessage());
            getLogger().severe("Check the 'storage' section of config.yml. The plugin is disabled.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        Economy economy = new Economy(this);
        // Assigned before any service is built, so a supplier read during construction, such as in
        // displays.load, never sees null.
        runtime = buildRuntime(settings, economy);

        KeyStore keyStore = new KeyStore(database);
        OpenStore openStore = new OpenStore(database);
        LotteryStore lotteryStore = new LotteryStore(database);
        LocationStore locationStore = new LocationStore(database);
        AuditStore auditStore = new AuditStore(database);
        PlayerStore playerStore = new PlayerStore(database);
        PlayerCache cache = new PlayerCache();

        KeyItems keyItems = new KeyItems(this);
        RewardGranter granter = new RewardGranter(this, economy, sched);
        displays = new CrateDisplays(this, sched, () -> runtime, registry);
        // Restores the stored crate placements before the services that use displays are created.
        displays.load(locationStore.loadAll());

        crates = new CrateService(this, sched, () -> runtime, registry,
                openStore, auditStore, cache, keyItems, granter, displays);
        KeyService keyService = new KeyService(sched, () -> runtime, keyStore, keyItems, cache);
        LotteryService lottery = new LotteryService(this, sched, () -> runtime, lotteryStore,
                playerStore, auditStore, economy, cache);
        lottery.start();

        PlayerListener playerListener = new PlayerListener(sched, getLogger(), () -> runtime, cache,
                playerStore, keyStore, openStore, crates, lottery);

        // Registered after every service exists, because the listeners call into them as soon as
        // events arrive.
        getServer().getPluginManager().registerEvents(new MenuListener(), this);
        getServer().getPluginManager().registerEvents(playerListener, this);
        getServer().getPluginManager().registerEvents(new CrateListener(
                () -> runtime, registry, displays, crates, cache), this);

        CrateCommand crateCommand = new CrateCommand(this, sched, () -> runtime, registry,
                displays, crates, keyService, keyStore, openStore, locationStore, auditStore,
                playerStore, cache);
        bind("crate", crateCommand, crateCommand);

        LotteryCommand lotteryCommand = new LotteryCommand(
                new LotteryContext(() -> runtime, lottery, cache, playerStore, sched));
        bind("lottery", lotteryCommand, lotteryCommand);

        // Checks whether the plugin is enabled, not just present, so an installed but disabled
        // PlaceholderAPI registers nothing.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            expansion = new FortunaExpansion(this, () -> runtime, registry, cache, lottery);
            expansion.register();
            getLogger().info("PlaceholderAPI expansion registered (%fortuna_...%)");
        }

        MenuTicker.start(sched);

        // Players already online: load their data asynchronously, then restore their
        // lottery tickets and pending openings on the player's own scheduler.
        Bukkit.getOnlinePlayers().forEach(p -> sched.async(() -> {
            try {
                playerListener.load(p.getUniqueId(), p.getName());
                sched.entity(p, () -> {
                    lottery.loadTickets(p);
                    crates.recoverPending(p);
                });
            } catch (Exception e) {
                getLogger().warning("Could not load data of " + p.getName() + ": " + e.getMessage());
            }
        }));
        // The first refresh waits 20 ticks (about one second at normal speed), and later refreshes
        // repeat every 600 ticks (about 30 seconds).
        sched.globalLater(20L, displays::refreshAll);
        sched.globalRepeat(600L, t -> displays.refreshAll());

        // Runs after Economy is built, so vaultPresent reflects the server as it is at enable.
        compliance(settings, economy);
        getLogger().info("Enabled: " + registry.all().size() + " crate(s), "
                + displays.size() + " placed, " + (lottery.enabled() ? "lottery on" : "lottery off")
                + (isFolia() ? " (Folia)" : ""));
    }

    @Override
    public void onDisable() {
        // Pending openings finish first, while displays, the registry and the stores built on the
        // database are still usable. The database is closed last, and each field is skipped when a
        // failed enable left it null.
        if (crates != null) crates.finishAll();
        if (displays != null) displays.shutdown();
        if (registry != null) registry.saveNow();
        if (expansion != null) expansion.unregister();
        if (database != null) database.close();
    }

    /**
     * Hot-reloads every configuration, then swaps in a fresh {@link Runtime}.
     *
     * <p>A failing validation keeps the previous configuration active and reports
     * the errors. Database and listener wiring are not touched by reload; changed
     * storage settings only produce a warning.</p>
     *
     * @return the validation errors, empty when the reload was applied
     */
    public List<String> reloadAll() {
        // Flushes the in-memory registry before crates.yml is read again, so state held only in
        // memory is written out first.
        registry.saveNow();
        reloadConfig();

        LoadResult<Settings> settingsResult = SettingsLoader.load(getConfig());
        // Only errors are collected, each prefixed with its file name. Warnings are logged and not
        // returned, so a reload with only warnings returns an empty list and is applied.
        List<String> problems = new ArrayList<>(settingsResult.errors().stream()
                .map(e -> "config.yml " + e).toList());
        settingsResult.warnings().forEach(w -> getLogger().warning("config.yml " + w));
        if (!settingsResult.ok()) {
            problems.forEach(e -> getLogger().severe("Reload rejected, " + e));
            return problems;
        }

        // Crates are validated against the newly loaded settings, not the running Runtime, so both
        // files must agree with each other.
        LoadResult<Map<String, Crate>> cratesResult = CrateLoader.load(
                YamlConfiguration.loadConfiguration(new File(getDataFolder(), "crates.yml")),
                settingsResult.value().rarities(),
                settingsResult.value().keys().material(), settingsResult.value().keys().glow());
        cratesResult.errors().forEach(e -> problems.add("crates.yml " + e));
        cratesResult.warnings().forEach(w -> getLogger().warning("crates.yml " + w));
        if (!cratesResult.ok()) {
            problems.forEach(e -> getLogger().severe("Reload rejected, " + e));
            return problems;
        }
        // Compared with equals against the running snapshot. The open Database is never replaced
        // here, so new storage settings take effect only after a restart.
        if (!settingsResult.value().storage().equals(runtime.settings().storage())) {
            getLogger().warning("Storage settings changed: restart the server to apply them.");
        }

        // Reached only when both files passed, so a rejected reload leaves the registry and the
        // Runtime untouched.
        registry.replaceAll(cratesResult.value());
        // The new Economy reaches only RewardText; services built in onEnable keep the instance
        // created there.
        runtime = buildRuntime(settingsResult.value(), new Economy(this));
        // Respawns the displays after the registry and the Runtime are swapped, so they use the
        // new crate definitions and messages.
        displays.respawnAll();
        return problems;
    }

    private Runtime buildRuntime(Settings settings, Economy economy) {
        // Messages are reread for the configured language on every build, so a language change
        // applies on reload.
        Messages messages = Messages.load(this, settings.language(), getLogger());
        return new Runtime(settings, messages, new RewardText(messages, economy));
    }

    private void bind(String name, CommandExecutor executor, TabCompleter tab) {
        // getCommand returns a command only for names declared in the plugin descriptor.
        PluginCommand command = getCommand(name);
        command.setExecutor(executor);
        command.setTabCompleter(tab);
    }

    private void fail(String file, List<String> errors) {
        // Logs the error count first, then one indented line per error.
        getLogger().severe(file + " has " + errors.size() + " error(s), Fortuna cannot start:");
        errors.forEach(e -> getLogger().severe("  - " + e));
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * Logs the real-money notice, warns about installed store plugins when the check
     * is enabled, and warns when the lottery pays with Vault money but Vault is missing.
     */
    private void compliance(Settings settings, Economy economy) {
        getLogger().info("Fortuna is built for in-game currency and earned keys. Selling random "
                + "rewards for real money violates Minecraft's usage guidelines; odds are always shown to players.");
        if (settings.storePluginCheck()) {
            // Each name is looked up separately, so every installed store plugin produces its own
            // warning.
            for (String name : List.of("Tebex", "BuycraftX", "CraftingStore", "Tebex-Plugin")) {
                if (Bukkit.getPluginManager().getPlugin(name) != null) {
                    getLogger().warning("A store plugin (" + name + ") is installed. Do NOT sell Fortuna "
                            + "keys or crate rewards for real money: randomised paid rewards break "
                            + "Minecraft's usage guidelines. Disable this check with "
                            + "compliance.store-plugin-check: false only if you sell nothing random.");
                }
            }
        }
        // Warns only when all three conditions hold: the lottery is enabled, it is paid with
        // money, and Vault is absent.
        if (settings.lottery().enabled() && settings.lottery().payment() == Settings.Payment.MONEY
                && !economy.vaultPresent()) {
            getLogger().warning("The lottery pays with Vault money, but Vault is not installed: "
                    + "tickets cannot be bought.");
        }
    }

    private static boolean isFolia() {
        try {
            // Detects Folia by probing for one of its classes; the result only changes the startup
            // log line.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
