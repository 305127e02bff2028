package y2; public final class r_2 {}
