package link.systemlukas.fortuna.config;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

/**
 * Collects what a loader finds wrong while it keeps going, so one reload reports every problem at
 * once. Each entry names the config path it belongs to: {@code "path: message"}.
 */
final class Problems {

    /** Problems that block the loaded value from being used. */
    final List<String> errors = new ArrayList<>();
    /** Problems worth telling the admin about that do not block anything. */
    final List<String> warnings = new ArrayList<>();

    void error(String path, String message) {
        errors.add(path + ": " + message);
    }

    void warn(String path, String message) {
        warnings.add(path + ": " + message);
    }

    /**
     * Resolves a material name the way the rest of the plug-in does ({@link Material#matchMaterial}),
     * so a name that passes here also resolves later. Returns null, and records an error at
     * {@code path}, for a missing or unknown name.
     */
    Material material(String path, String name) {
        if (name == null) {
            error(path, "a material is required");
            return null;
        }
        Material material = Material.matchMaterial(name);
        if (material == null) {
            error(path, "'" + name + "' is not a known material");
        }
        return material;
    }

    /** Whether the material can be placed or shown as a block; null is not a block. */
    static boolean isBlock(Material material) {
        return material != null && material.isBlock();
    }
}
