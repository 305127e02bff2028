package J1; public final class m3 {}
