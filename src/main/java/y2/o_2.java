package y2;

import java.util.List;

import kotlin.collections.EmptyList;

/** The empty list (kotlin.collections.EmptyList). */
public final class o_2 {
    public static final List g_2 = EmptyList.INSTANCE;
}
