package J1; public final class v {}
