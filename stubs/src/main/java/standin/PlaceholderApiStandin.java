// Stand-in server: the `PlaceholderAPI` plug-in; the expansion registry itself is me.clip.placeholderapi.PlaceholderAPI.
package standin;

import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.plugin.Plugin;

/** Present and enabled so plug-ins find "PlaceholderAPI" and register their expansions. */
final class PlaceholderApiStandin implements Plugin {
    private volatile boolean enabled;

    @Override
    public String getName() {
        return "PlaceholderAPI";
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public PluginMeta getPluginMeta() {
        return new PluginDescription("PlaceholderAPI", "stand-in", PlaceholderApiStandin.class.getName(),
                List.of(), List.of(), Map.of(), Map.of());
    }

    @Override
    public void onEnable() {
        enabled = true;
    }

    @Override
    public void onDisable() {
        enabled = false;
    }
}
