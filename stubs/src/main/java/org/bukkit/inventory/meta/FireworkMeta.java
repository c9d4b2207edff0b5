// Stand-in for Paper's org.bukkit.inventory.meta.FireworkMeta API (the real Paper API is not served here).
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.FireworkEffect;

/** The meta of a firework rocket: its bursts and how high it flies. */
public interface FireworkMeta extends ItemMeta {

    void addEffect(FireworkEffect effect);

    List<FireworkEffect> getEffects();

    /** Flight duration in rough units of half a second. */
    void setPower(int power);

    int getPower();
}
