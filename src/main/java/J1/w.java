package J1; public final class w {}
