// Stand-in for Paper's org.bukkit.persistence.PersistentDataType API (the real Paper API is not served here).
package org.bukkit.persistence;

/**
 * How a value is kept in a {@link PersistentDataContainer}: P is the stored (primitive) type, C
 * the type the caller works with. The provided types store their values as they are.
 */
public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = new Primitive<>(String.class);
    PersistentDataType<Long, Long> LONG = new Primitive<>(Long.class);
    PersistentDataType<Integer, Integer> INTEGER = new Primitive<>(Integer.class);

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    P toPrimitive(C complex);

    C fromPrimitive(P primitive);

    /** A type whose stored form is the value itself. */
    record Primitive<T>(Class<T> type) implements PersistentDataType<T, T> {
        @Override
        public Class<T> getPrimitiveType() {
            return type;
        }

        @Override
        public Class<T> getComplexType() {
            return type;
        }

        @Override
        public T toPrimitive(T complex) {
            return complex;
        }

        @Override
        public T fromPrimitive(T primitive) {
            return primitive;
        }
    }
}
