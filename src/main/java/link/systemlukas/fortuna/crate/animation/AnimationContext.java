package link.systemlukas.fortuna.crate.animation;

import java.util.function.Supplier;

import link.systemlukas.fortuna.Runtime;
import link.systemlukas.fortuna.crate.CrateDisplays;
import link.systemlukas.fortuna.util.Sched;

import org.bukkit.plugin.java.JavaPlugin;

/** Everything an {@link Animation} might need, bundled together. */
public record AnimationContext(
        JavaPlugin plugin,
        Sched sched,
        Supplier<Runtime> runtime,
        CrateDisplays displays) {
}
