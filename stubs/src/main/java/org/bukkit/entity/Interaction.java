// Stand-in for Paper's org.bukkit.entity.Interaction API (the real Paper API is not served here).
package org.bukkit.entity;

/** An invisible hit box that players can click and hit; its box is centred on its location. */
public interface Interaction extends Entity {
    void setInteractionWidth(float width);

    float getInteractionWidth();

    void setInteractionHeight(float height);

    float getInteractionHeight();

    void setResponsive(boolean responsive);

    boolean isResponsive();
}
