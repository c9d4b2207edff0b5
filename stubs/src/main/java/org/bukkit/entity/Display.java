// Stand-in for Paper's org.bukkit.entity.Display API (the real Paper API is not served here).
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;

/** A client-rendered display entity; the stand-in keeps every field as set. */
public interface Display extends Entity {
    void setBillboard(Billboard billboard);

    void setViewRange(float range);

    void setBrightness(Brightness brightness);

    void setTransformation(Transformation transformation);

    Transformation getTransformation();

    void setInterpolationDuration(int ticks);

    void setInterpolationDelay(int ticks);

    void setGlowColorOverride(Color color);

    /** How the display turns towards the viewer. */
    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }

    /** Fixed block and sky light levels (0..15) the display is rendered with. */
    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("light levels are 0..15");
            }
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }
    }
}
