// Stand-in for Paper's org.bukkit.entity.Interaction API (the real Paper API is not served here).
package org.bukkit.entity;

/** An invisible hit box that players can click and hit; its box is centred on its location. */
public interface Interaction extends Entity {
    void setInteractionWidth(float width);

    void setInteractionHeight(float height);

    void setResponsive(boolean responsive);
}
