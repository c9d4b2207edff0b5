// Stand-in for Paper's org.bukkit.inventory.EquipmentSlot API (the real Paper API is not served here).
package org.bukkit.inventory;

/** The hand an interaction came from (the server fires interaction events once per hand). */
public enum EquipmentSlot {
    HAND, OFF_HAND
}
