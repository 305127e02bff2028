package app.cutout;

/** A cutout note, and whether ML Kit's subject model does the cutting. */
public final class CutoutStatus {

    public CutoutStatus(String note, boolean usesMlKit) {
        this.note = note;
        this.usesMlKit = usesMlKit;
    }

    public CutoutStatus(boolean usesMlKit, String note) {
        this.usesMlKit = usesMlKit;
        this.note = note;
    }

    public final String note;
    public final boolean usesMlKit;
}
