package V;

/** media3's AnalyticsListener.EventTime. */
public final class a_2 {
}
