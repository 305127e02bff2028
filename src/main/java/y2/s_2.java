package y2; public final class s_2 {}
