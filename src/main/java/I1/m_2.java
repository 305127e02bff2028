package I1;

import java.util.Iterator;

/** A read-only iterator (Guava UnmodifiableListIterator): remove is refused. */
public abstract class m_2 implements Iterator {
    /** kind tells the subclasses apart; this base has no use for it. */
    public m_2(int kind) {
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
