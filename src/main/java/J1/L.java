package J1; public final class L {}
