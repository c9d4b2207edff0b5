// Stand-in for Paper's firework meta implementation behind org.bukkit.inventory.meta.FireworkMeta (the real Paper API is not served here).
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.FireworkEffect;
import org.bukkit.inventory.meta.FireworkMeta;

/** The meta of a firework rocket: the common fields plus its effects and power. */
final class FireworkItemMeta extends BaseItemMeta implements FireworkMeta {

    final List<FireworkEffect> effects = new ArrayList<>();
    int power;

    @Override
    void copyExtraTo(BaseItemMeta target) {
        if (target instanceof FireworkItemMeta f) {
            f.effects.addAll(effects);
            f.power = power;
        }
    }

    @Override
    boolean isEmpty() {
        return super.isEmpty() && effects.isEmpty() && power == 0;
    }

    @Override
    public void addEffect(FireworkEffect effect) {
        effects.add(effect);
    }

    @Override
    public List<FireworkEffect> getEffects() {
        return List.copyOf(effects);
    }

    @Override
    public void setPower(int power) {
        // Any int is stored here, negative values included, whereas Paper's firework meta rejects
        // a power outside 0 to 255 with an IllegalArgumentException.
        this.power = power;
    }

    @Override
    public int getPower() {
        return power;
    }

    @Override
    boolean sameAs(BaseItemMeta m) {
        return super.sameAs(m) && ((FireworkItemMeta) m).effects.equals(effects) && ((FireworkItemMeta) m).power == power;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), effects, power);
    }

    @Override
    void extraString(StringBuilder b) {
        if (!effects.isEmpty()) b.append("effects=").append(effects).append(", ");
        if (power != 0) b.append("power=").append(power).append(", ");
    }
}
