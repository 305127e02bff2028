package app.compat;

import java.util.ListIterator;
import java.util.NoSuchElementException;

import J1.B_2;

import com.google.common.collect.ImmutableList;

// Read-only list iterator over a list whose size is taken once at construction.
public final class IndexedListIterator extends I1.m_2 implements ListIterator {

    /**
     * Snapshot taken at construction; later size changes in the list are not seen by hasNext.
     */
    public final int size;

    public int position;

    public final ImmutableList list;

    /**
     * index may equal size, placing the cursor after the last element; outside 0..size throws.
     */
    public IndexedListIterator(ImmutableList list, int index) {
        super(1);
        int size = list.size();
        if (index >= 0 && index <= size) {
            this.size = size;
            this.position = index;
            this.list = list;
            return;
        }
        throw new IndexOutOfBoundsException(B_2.c("index", index, size));
    }

    /**
     * Adds no bounds check beyond the position tests in next and previous.
     */
    public final Object elementAt(int index) {
        return this.list.get(index);
    }

    @Override
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return this.position < this.size;
    }

    @Override
    public final boolean hasPrevious() {
        return this.position > 0;
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            return elementAt(this.position++);
        }
        throw new NoSuchElementException();
    }

    @Override
    public final int nextIndex() {
        return this.position;
    }

    @Override
    public final Object previous() {
        if (hasPrevious()) {
            return elementAt(--this.position);
        }
        throw new NoSuchElementException();
    }

    @Override
    public final int previousIndex() {
        // -1 when the cursor is at the start.
        return this.position - 1;
    }

    @Override
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
