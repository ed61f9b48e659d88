package app.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterators over the nodes of a RingCollection, from the one after the header to the one before
 * the tail; remove takes out the node last returned.
 */
final class RingIterators {
    private RingIterators() {
    }

    static Iterator forCollection(final RingCollection collection) {
        return new Iterator() {
            private RingCollection.RingNode current = collection.getHeader();
            private RingCollection.RingNode lastReturned;

            @Override
            public boolean hasNext() {
                return current.getNext() != collection.getTail();
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                current = current.getNext();
                lastReturned = current;
                return collection.getElement(current);
            }

            @Override
            public void remove() {
                if (lastReturned == null) {
                    throw new IllegalStateException();
                }
                current = lastReturned.getPrevious();
                collection.removeNode(lastReturned);
                lastReturned = null;
            }
        };
    }
}
