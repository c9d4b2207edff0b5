// Stand-in for Paper's org.bukkit.entity.TextDisplay API (the real Paper API is not served here).
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

/** A display showing text. */
public interface TextDisplay extends Display {
    void text(Component text);

    void setBackgroundColor(Color color);

    void setShadowed(boolean shadowed);
}
