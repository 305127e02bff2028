/*
 * Value type that pairs a transcript line's text with its offset in whole seconds, with equality
 * over both fields.
 */
package app.player;

import kotlin.jvm.internal.Intrinsics;

public final class TranscriptLine {
    public final int seconds;
    public final String text;

    public TranscriptLine(int seconds, String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        this.seconds = seconds;
        this.text = text;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TranscriptLine)) {
            return false;
        }
        TranscriptLine transcriptLine = (TranscriptLine) obj;
        if (this.seconds != transcriptLine.seconds || !Intrinsics.areEqual(this.text, transcriptLine.text)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Example: seconds 2 and text "a" (hash 97) give 2 * 31 + 97 = 159.
        return this.text.hashCode() + (Integer.hashCode(this.seconds) * 31);
    }

    public final String toString() {
        return "TranscriptLine(seconds=" + this.seconds + ", text=" + this.text + ")";
    }
}
