package app.mappers;

import app.api.ClipSpec;

import java.util.Locale;

import kotlin.jvm.functions.Function1;

/** Labels for log lines; kind 12 labels an overlay ClipSpec as "name start-end s". */
public final class ClipLabel implements Function1<Object, CharSequence> {
    public final int kind;

    public ClipLabel(int kind) {
        this.kind = kind;
    }

    @Override
    public CharSequence invoke(Object value) {
        ClipSpec clip = (ClipSpec) value;
        return String.format(Locale.US, "%s %.2f-%.2f s", clip.name, clip.offset, clip.offset + clip.clipDuration);
    }
}
