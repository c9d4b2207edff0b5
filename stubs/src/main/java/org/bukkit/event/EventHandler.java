// Stand-in for Paper's org.bukkit.event.EventHandler API (the real Paper API is not served here).
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a listener method; kept at run time because the plug-in manager finds handlers by reflection. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** Skip this handler when the event is already cancelled. */
    boolean ignoreCancelled() default false;
}
