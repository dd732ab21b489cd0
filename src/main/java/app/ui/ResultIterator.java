/*
 * Iterates a ResultSet as one sequence, first its certain list and then its results list. The end
 * index is fixed at creation, so entries added later are not reached, and next() past the end
 * throws from the list.
 */
package app.ui;

import java.util.Iterator;

final class ResultIterator implements Iterator {
    private boolean first;
    private int position;
    private final int total;
    private ResultSet owner;

    ResultIterator(final ResultSet owner) {
        this.owner = owner;
        this.first = true;
        this.position = -1;
        this.total = owner.size() - 1;
    }

    @Override
    public final boolean hasNext() {
        if (this.position < this.total) {
            return true;
        }
        return false;
    }

    @Override
    public final Object next() {
        ++this.position;

        if (this.position < this.owner.certain.size()) {
            return this.owner.certain.get(this.position);
        }
        return this.owner.results.get(this.position - this.owner.certain.size());
    }
}
