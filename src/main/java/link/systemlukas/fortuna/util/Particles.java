package link.systemlukas.fortuna.util;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Particle;

/**
 * Particle helper that looks particles up by name at runtime, so names unknown to
 * this server version are simply skipped. Lookups are cached.
 */
public final class Particles {

    /**
     * Holds either a Particle or a non-Particle marker for unknown names, so a failed lookup is
     * not retried.
     */
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    private Particles() {}

    /** Whether the given name is a real particle on this server version. */
    public static boolean exists(String name) {
        // Names are upper-cased to match enum constant names.
        return name != null && CACHE.computeIfAbsent(name.toUpperCase(), Particles::lookup) instanceof Particle;
    }

    /** Emits burst particles at the given location, doing nothing for unknown names. */
    public static void spawn(Location at, String name, int count, double spread) {
        if (name == null || name.isBlank() || count <= 0) {
            return;
        }
        Object particle = CACHE.computeIfAbsent(name.toUpperCase(), Particles::lookup);
        // A location without a world is silently skipped.
        if (particle instanceof Particle p && at.getWorld() != null) {
            try {
                // The spread is applied on all three axes, with a fixed extra speed of 0.02.
                at.getWorld().spawnParticle(p, at, count, spread, spread, spread, 0.02);
            } catch (IllegalArgumentException e) {
                // Particles the server refuses to spawn this way are skipped.
            }
        }
    }

    private static Object lookup(String name) {
        try {
            // An unknown name makes valueOf throw, which arrives wrapped in
            // InvocationTargetException and lands in the catch below.
            Method valueOf = Particle.class.getMethod("valueOf", String.class);
            return valueOf.invoke(null, name);
        } catch (ReflectiveOperationException e) {
            return "";
        }
    }
}
