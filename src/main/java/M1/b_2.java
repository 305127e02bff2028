package M1; public final class b_2 {}
