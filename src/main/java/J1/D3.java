package J1; public final class D3 {}
