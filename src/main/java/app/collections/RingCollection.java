package app.collections;

import util.reflect.ProviderSource;
import util.text.Holder;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract implementation of {@link Collection} over a ring of nodes,
 * including a synchronized view instance. {@link List} types compare and hash
 * in order, other types as sets.
 */
public abstract class RingCollection implements Collection, Serializable, ProviderSource {

    /**
     * A private object marks removed slots in a snapshot, so no element can be identical to it.
     */
    private static final Object SENTINEL = new Object();

    /*
     * Constructor protection.
     */
    protected RingCollection() {
    }

    /**
     * Equivalence used to compare elements.
     */
    public Equivalence getEquivalence() {
        // Identity by default. Every lookup, equality and hash below goes through this
        // equivalence.
        return Equivalence.IDENTITY;
    }

    // Collection overrides

    /**
     * Elements cannot be added to this collection.
     */
    public boolean add(Object obj) {
        // Because of this, addAll throws on a non-empty argument and returns false on an empty
        // one.
        throw new UnsupportedOperationException();
    }

    /**
     * Add every element of another collection.
     */
    public boolean addAll(Collection other) {
        boolean result = false;
        Iterator i = other.iterator();
        while (i.hasNext()) {
            if (add(i.next())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Clear the collection.
     */
    public void clear() {
        RingNode header = getHeader();
        RingNode prev = getTail();
        // Walks backward from the tail and reads the previous link of a node just removed. It
        // relies on removeNode leaving that link in place.
        while ((prev = prev.getPrevious()) != header) {
            removeNode(prev);
        }
    }

    /**
     * Determine whether the specified element exists in the collection.
     */
    public boolean contains(Object obj) {
        // Elements lie strictly between header and tail. Both are end markers and never hold
        // elements.
        Equivalence equiv = getEquivalence();
        RingNode header = getHeader();
        RingNode tail = getTail();
        RingNode node = header;
        while ((node = node.getNext()) != tail) {
            if (equiv.equivalent(obj, getElement(node))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determine whether the collection contains all of a set of elements.
     */
    public boolean containsAll(Collection other) {
        Iterator i = other.iterator();
        while (i.hasNext()) {
            if (!contains(i.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equality depends on the type of the underlying collection. List types
     * compare in order. Other types compare as sets.
     */
    public boolean equals(Object obj) {

        // A List only equals a List, and a non-List never equals a List, so both sides agree.
        if (this instanceof List) {
            return obj instanceof List ? listEquals((List) obj) : false;
        }
        if (obj instanceof List) {
            return false;
        }
        if (!(obj instanceof Collection)) {
            return false;
        }
        Collection that = (Collection) obj;
        if (this == that) {
            return true;
        }
        // Set-style comparison uses size plus containsAll under this collection's equivalence.
        return size() == that.size() && this.containsAll(that);
    }

    /**
     * The hashcode algorithm will depend on the underlying collection type.
     * List types hash based on order. Other types hash so as not to depend on
     * order.
     */
    public int hashCode() {

        if (this instanceof List) {
            return listHashCode();
        }

        // Summing hashes keeps the result independent of order, to match set-style equality.
        int hashCode = 0;
        Equivalence equiv = getEquivalence();
        RingNode header = getHeader();
        RingNode tail = getTail();
        RingNode node = header;
        while ((node = node.getNext()) != tail) {
            Object obj = getElement(node);
            hashCode += equiv.hash(obj);
        }
        return hashCode;
    }

    /**
     * Synchronized view of this collection.
     */
    public Collection synchronizedView() {
        // Each call creates a new view with its own lock. Calls made on the collection directly
        // take no lock.
        return new SynchronizedView();
    }

    /**
     * Determine whether the collection is empty.
     */
    public final boolean isEmpty() {
        return size() == 0;
    }

    /**
     * Iterator over the ring collection.
     */
    public Iterator iterator() {
        return RingIterators.forCollection(this);
    }

    /**
     * Remove the first element equivalent to the specified object.
     */
    public boolean remove(Object obj) {
        Equivalence equiv = getEquivalence();
        RingNode header = getHeader();
        RingNode tail = getTail();
        RingNode node = header;
        while ((node = node.getNext()) != tail) {
            if (equiv.equivalent(obj, getElement(node))) {
                removeNode(node);
                return true;
            }
        }
        return false;
    }

    /**
     * Remove from the collection anything that's in another collection.
     */
    public boolean removeAll(Collection other) {
        boolean result = false;
        RingNode header = getHeader();
        // The predecessor is saved before removing, so removal cannot break the backward walk.
        RingNode prev = getTail().getPrevious();
        while (prev != header) {
            RingNode before = prev.getPrevious();
            Object element = getElement(prev);
            if (containsEquivalent(other, element, getEquivalence())) {
                removeNode(prev);
                result = true;
            }
            prev = before;
        }
        return result;
    }

    /**
     * Retain only those elements that are in another collection.
     */
    public boolean retainAll(Collection other) {
        boolean result = false;
        RingNode header = getHeader();
        RingNode prev = getTail().getPrevious();
        while (prev != header) {
            RingNode before = prev.getPrevious();
            Object element = getElement(prev);
            if (!containsEquivalent(other, element, getEquivalence())) {
                removeNode(prev);
                result = true;
            }
            prev = before;
        }
        return result;
    }

    /**
     * Copy the elements into a new array.
     */
    public Object[] toArray() {
        return toArray(new Object[size()]);
    }

    /**
     * Return the string representation.
     */
    public final String toString() {
        return getProvider().toString();
    }

    /**
     * Load the ring collection content into an array usng a destination array.
     */
    public Object[] toArray(Object[] array) {
        int size = size();
        if (array.length < size) {
            // Never allocates. A shorter array throws instead of being replaced.
            throw new UnsupportedOperationException("Destination array too small");
        }
        if (array.length > size) {
            // As with Collection.toArray(Object[]), a null after the last element marks the end.
            array[size] = null;
        }
        RingNode header = getHeader();
        int i = 0;
        RingNode tail = getTail();
        RingNode node = header;
        while ((node = node.getNext()) != tail) {
            array[i] = getElement(node);
            ++i;
        }
        return array;
    }

    /**
     * @see ProviderSource#getProvider()
     */
    public Holder getProvider() {
        // Produces "{a, b}", or "{}" when empty.
        Holder provider = Holder.of("{");
        RingNode node = getHeader();
        RingNode tail = getTail();
        while (node.getNext() != tail) {
            node = node.getNext();
            provider = provider.append(getElement(node));
            if (node.getNext() != tail) {
                provider = provider.append(", ");
            }
        }
        return provider.append("}");
    }


    /**
     * Remove the specified ring node from the ring collection.
     *
     * @param node The ring node to remove.
     */
    public abstract void removeNode(RingNode node);

    /**
     * Return the header node of this ring collection.
     *
     * @return The header node of this ring collection.
     */
    public abstract RingNode getHeader();

    /**
     * Return the tail node of this ring collection.
     *
     * @return The tail node of this ring collection.
     */
    public abstract RingNode getTail();

    /**
     * Return the element in this ring collection associated with a node.
     *
     * @param node The associated node.
     * @return The value associated with the node.
     */
    public abstract Object getElement(RingNode node);

    /*
     * Answer with the hash of this list.
     */
    private int listHashCode() {
        int hashCode = 1;
        Equivalence equiv = getEquivalence();
        RingNode header = getHeader();
        RingNode tail = getTail();
        RingNode node = header;
        while ((node = node.getNext()) != tail) {
            Object obj = getElement(node);
            // Same form as List.hashCode. For [a, b] the result is 31 * (31 + h(a)) + h(b).
            hashCode = 31 * hashCode + equiv.hash(obj);
        }
        return hashCode;
    }

    /**
     * Answer with whether this list equals a specified list.
     *
     * @param other the specified list
     * @return whether this list has the same members in the same order as the other list
     */
    private boolean listEquals(List other) {
        if (other == this) {
            return true;
        }
        // Sizes are checked first, so i.next() cannot run past the end of the other list.
        if (size() != other.size()) {
            return false;
        }
        Iterator i = other.iterator();
        Equivalence equiv = getEquivalence();
        RingNode header = getHeader();
        RingNode tail = getTail();
        RingNode node = header;
        while ((node = node.getNext()) != tail) {
            Object nodeDatum = getElement(node);
            Object obj = i.next();
            if (!equiv.equivalent(nodeDatum, obj)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Support for the removeAll and retainAll methods. The subject condition is not a
     * complete containment test; instead it's containment with respect to an
     * equivalence relation.
     *
     * @param collection  the collection to search within
     * @param object      the object being searched for
     * @param equivalence the containment equivalence relation
     * @return whether the collection contains an equivalent element for the given object
     */
    private static boolean containsEquivalent(Collection collection, Object object, Equivalence equivalence) {
        // Delegates to the other collection only when its equivalence equals ours, so membership
        // is tested under one relation.
        if (collection instanceof RingCollection && ((RingCollection) collection).getEquivalence().equals(equivalence)) {
            return collection.contains(object);
        }
        // Otherwise a linear scan, with the searched object passed as the first argument.
        for (Object element : collection) {
            if (equivalence.equivalent(object, element)) {
                return true;
            }
        }
        return false;
    }


    /**
     * A node in the ring.
     */
    public interface RingNode {
        /**
         * Return the previous ring node.
         *
         * @return The previous ring node.
         */
        RingNode getPrevious();

        /**
         * Return the next ring node.
         *
         * @return The next ring node.
         */
        RingNode getNext();
    }

    private class SynchronizedView implements Collection, Serializable {

        public synchronized boolean add(Object obj) {
            return RingCollection.this.add(obj);
        }

        public synchronized boolean addAll(Collection other) {
            return RingCollection.this.addAll(other);
        }

        public synchronized void clear() {
            RingCollection.this.clear();
        }

        public synchronized boolean contains(Object obj) {
            return RingCollection.this.contains(obj);
        }

        public synchronized boolean containsAll(Collection other) {
            return RingCollection.this.containsAll(other);
        }

        public synchronized boolean isEmpty() {
            return RingCollection.this.isEmpty();
        }

        public synchronized Iterator iterator() {
            // Takes a snapshot under the lock. Iteration then runs unlocked and does not see later
            // changes.
            return RingCollection.this instanceof List ? new ListArrayIterator(RingCollection.this.toArray()) : new SetArrayIterator(RingCollection.this.toArray());
        }

        public synchronized boolean remove(Object obj) {
            return RingCollection.this.remove(obj);
        }

        public synchronized boolean removeAll(Collection other) {
            return RingCollection.this.removeAll(other);
        }

        public synchronized boolean retainAll(Collection other) {
            return RingCollection.this.retainAll(other);
        }

        public synchronized int size() {
            return RingCollection.this.size();
        }

        public synchronized Object[] toArray() {
            return RingCollection.this.toArray();
        }

        public synchronized String toString() {
            return RingCollection.this.toString();
        }

        public synchronized Object[] toArray(Object[] array) {
            return RingCollection.this.toArray(array);
        }

        private class ListArrayIterator implements Iterator {

            private final Object[] elements;
            private int cursor;
            private int removedCount;

            public ListArrayIterator(Object[] elements) {
                this.elements = elements;
            }

            public boolean hasNext() {
                return cursor < elements.length;
            }

            public Object next() {
                return elements[cursor++];
            }

            public void remove() {
                if (cursor == 0) {
                    throw new IllegalStateException();
                }
                if (elements[cursor - 1] == SENTINEL) {
                    throw new IllegalStateException();
                }
                // Marking the slot rejects a second remove of the same element.
                elements[cursor - 1] = SENTINEL;
                // Maps a snapshot position to the current list index. In [a, b, c], skipping a and
                // removing b gives cursor 2 minus 1 = index 1.
                ++removedCount;
                // Uses the same monitor as the view's methods.
                synchronized (SynchronizedView.this) {
                    // Removes by index from the underlying list
                    ((List) RingCollection.this).remove(cursor - removedCount);
                }
            }
        }

        private class SetArrayIterator implements Iterator {

            private final Object[] elements;
            private int cursor;
            private Object lastReturned;

            public SetArrayIterator(Object[] elements) {
                this.elements = elements;
            }

            public boolean hasNext() {
                return cursor < elements.length;
            }

            public Object next() {
                return lastReturned = elements[cursor++];
            }

            public void remove() {
                // Also throws when next() returned a null element.
                if (lastReturned == null) {
                    throw new IllegalStateException();
                }
                // Goes through the view, so it is locked and removes the first equivalent element.
                SynchronizedView.this.remove(lastReturned);
                lastReturned = null;
            }
        }
    }
}
