package J1;

/** A field tag of the FailingSerializer encoders. */
public final class a_2 {
    public final int tag;

    public a_2(int tag) {
        this.tag = tag;
    }
}
