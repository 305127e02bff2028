package app.functions;

import kotlin.jvm.functions.Function1;

/** The byte-to-text step of a byte join: a byte as two lowercase hex digits. */
public final class ByteTransform implements Function1<Byte, CharSequence> {
    public final int kind;

    public ByteTransform(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(Byte value) {
        return String.format("%02x", value);
    }
}
