package androidx.activity;

/** Back-press callbacks in order (b) and the one whose back gesture is in progress (c). */
public final class v {

    public final kotlin.collections.ArrayDeque b = new kotlin.collections.ArrayDeque();
    public Object c;
}
