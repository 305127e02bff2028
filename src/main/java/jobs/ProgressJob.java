package jobs;

/** A Go (trackmobile) job's progress as it reports it: the current phase and the fraction done. */
public final class ProgressJob {
    public volatile String phase = "";
    public volatile double fraction;

    public void report(String phase, double fraction) {
        this.phase = phase;
        this.fraction = fraction;
    }
}
