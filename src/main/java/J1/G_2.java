package J1; public final class G_2 {}
