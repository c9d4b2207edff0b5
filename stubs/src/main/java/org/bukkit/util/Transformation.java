// Stand-in for Paper's org.bukkit.util.Transformation API (the real Paper API is not served here).
package org.bukkit.util;

import java.util.Objects;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The transform of a display entity: translation, left rotation, scale, right rotation. The parts
 * are copied in and out, so a caller changing a vector never changes a transformation it handed on.
 */
public final class Transformation {

    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation);
        this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale);
        this.rightRotation = new Quaternionf(rightRotation);
    }

    /** Axis-angle rotations are turned into the quaternions the transformation keeps. */
    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this(translation, new Quaternionf(leftRotation), scale, new Quaternionf(rightRotation));
    }

    public Vector3f getTranslation() {
        return new Vector3f(translation);
    }

    public Quaternionf getLeftRotation() {
        return new Quaternionf(leftRotation);
    }

    public Quaternionf getRightRotation() {
        return new Quaternionf(rightRotation);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Transformation t && t.translation.equals(translation) && t.leftRotation.equals(leftRotation)
                && t.scale.equals(scale) && t.rightRotation.equals(rightRotation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(translation, leftRotation, scale, rightRotation);
    }

    @Override
    public String toString() {
        return "Transformation[translation=" + translation + ", left=" + leftRotation + ", scale=" + scale
                + ", right=" + rightRotation + "]";
    }
}
