// Stand-in for Paper's org.bukkit.FireworkEffect API (the real Paper API is not served here).
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** One burst of a firework: its shape, colours, fade colours, flicker and trail. Immutable. */
public final class FireworkEffect {

    /** The shape of the burst. */
    public enum Type {
        BALL, BALL_LARGE, STAR, BURST, CREEPER
    }

    private final Type type;
    private final List<Color> colors;
    private final List<Color> fadeColors;
    private final boolean flicker;
    private final boolean trail;

    private FireworkEffect(Type type, List<Color> colors, List<Color> fadeColors, boolean flicker, boolean trail) {
        this.type = type;
        this.colors = List.copyOf(colors);
        this.fadeColors = List.copyOf(fadeColors);
        this.flicker = flicker;
        this.trail = trail;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Type getType() {
        return type;
    }

    public List<Color> getColors() {
        return colors;
    }

    public List<Color> getFadeColors() {
        return fadeColors;
    }

    public boolean hasFlicker() {
        return flicker;
    }

    public boolean hasTrail() {
        return trail;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FireworkEffect e && e.type == type && e.colors.equals(colors)
                && e.fadeColors.equals(fadeColors) && e.flicker == flicker && e.trail == trail;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, colors, fadeColors, flicker, trail);
    }

    @Override
    public String toString() {
        return "FireworkEffect[" + type + ", colors=" + colors + ", fade=" + fadeColors
                + (flicker ? ", flicker" : "") + (trail ? ", trail" : "") + "]";
    }

    /** Collects the parts of an effect; build needs at least one colour, as a burst without colour shows nothing. */
    public static final class Builder {
        private Type type = Type.BALL;
        private final List<Color> colors = new ArrayList<>();
        private final List<Color> fadeColors = new ArrayList<>();
        private boolean flicker;
        private boolean trail;

        private Builder() {
        }

        public Builder with(Type type) {
            // A null type is stored here and build then makes an effect with a null type, whereas
            // Bukkit's builder rejects a null type with IllegalArgumentException.
            this.type = type;
            return this;
        }

        public Builder withColor(Color... colors) {
            this.colors.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder withFade(Color... colors) {
            this.fadeColors.addAll(Arrays.asList(colors));
            return this;
        }

        public Builder withFlicker() {
            this.flicker = true;
            return this;
        }

        public Builder withTrail() {
            this.trail = true;
            return this;
        }

        public FireworkEffect build() {
            // An empty colour list fails here with IllegalStateException, where Bukkit's
            // FireworkEffect throws IllegalArgumentException.
            if (colors.isEmpty()) throw new IllegalStateException("a firework effect needs a colour");
            return new FireworkEffect(type, colors, fadeColors, flicker, trail);
        }
    }
}
