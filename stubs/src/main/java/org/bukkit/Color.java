// Stand-in for Paper's org.bukkit.Color API (the real Paper API is not served here).
package org.bukkit;

/** An ARGB colour, kept packed in one int (alpha in the top byte, so negative ints are valid colours). */
public final class Color {

    public static final Color WHITE = fromRGB(0xFFFFFF);

    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    /** Any int is a colour: 0x8C1A1208 (a negative int) is #1a1208 at opacity 140. */
    public static Color fromARGB(int argb) {
        return new Color(argb);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue));
    }

    /** An opaque colour from 0xRRGGBB. */
    public static Color fromRGB(int rgb) {
        if ((rgb & ~0xFFFFFF) != 0) throw new IllegalArgumentException("not an RGB value: " + Integer.toHexString(rgb));
        return new Color(0xFF000000 | rgb);
    }

    private static int channel(int v) {
        if (v < 0 || v > 255) throw new IllegalArgumentException("colour channel out of range: " + v);
        return v;
    }

    public int asARGB() {
        return argb;
    }

    public int asRGB() {
        return argb & 0xFFFFFF;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.argb == argb;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(argb);
    }

    @Override
    public String toString() {
        return String.format("Color[#%08x]", argb);
    }
}
