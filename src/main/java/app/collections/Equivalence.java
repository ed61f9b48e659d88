package app.collections;

import java.io.Serializable;

/**
 * How a RingCollection compares and hashes its elements.
 */
public abstract class Equivalence implements Serializable {

    /**
     * Elements are the same when equals says so (null only matches null), hashed by hashCode.
     */
    public static final Equivalence IDENTITY = new Equivalence() {
        @Override
        public boolean equivalent(Object left, Object right) {
            return left == null ? right == null : left.equals(right);
        }

        @Override
        public int hash(Object obj) {
            return obj == null ? 0 : obj.hashCode();
        }
    };

    public abstract boolean equivalent(Object left, Object right);

    public abstract int hash(Object obj);
}
