// Stand-in for Paper's org.bukkit.event.inventory.ClickType API (the real Paper API is not served here).
package org.bukkit.event.inventory;

/** How a slot of an open inventory was clicked. */
public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT;

    public boolean isShiftClick() {
        return this == SHIFT_LEFT || this == SHIFT_RIGHT;
    }

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }
}
