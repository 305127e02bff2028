package androidx.emoji2.text;

/** Holds a listener (b) and the key it is registered under (c). */
public final class e_2 {

    public Object b;
    public Object c;
}
