package e; public final class a_2 {}
