package J1; public final class I2_2 {}
