// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion API (the real PlaceholderAPI is not served here).
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/**
 * A set of placeholders %identifier_params%. Once registered, PlaceholderAPI#setPlaceholders asks
 * {@link #onRequest} for every placeholder with this identifier.
 */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion should stay registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The text for one placeholder; null marks it as unknown, so it stays as typed. The player may be null. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** False when another expansion already holds the identifier. */
    public boolean register() {
        return PlaceholderAPI.register(this);
    }

    public boolean unregister() {
        return PlaceholderAPI.unregister(this);
    }
}
