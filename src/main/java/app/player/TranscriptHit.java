/*
 * Value type for one transcript search result: an entry uid, a display snippet and the matching
 * lines, with equality and hashing over all three fields.
 */
package app.player;

import java.util.ArrayList;
import kotlin.jvm.internal.Intrinsics;

public final class TranscriptHit {
    public final ArrayList lines;
    public final String snippet;
    public final int uid;

    public TranscriptHit(int uid, String snippet, ArrayList lines) {
        Intrinsics.checkNotNullParameter(snippet, "snippet");
        this.uid = uid;
        this.snippet = snippet;
        this.lines = lines;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TranscriptHit)) {
            return false;
        }
        TranscriptHit transcriptHit = (TranscriptHit) obj;
        // Lines are compared with the list's own equals, so two hits match only when they hold
        // equal elements in the same order.
        if (this.uid != transcriptHit.uid || !Intrinsics.areEqual(this.snippet, transcriptHit.snippet) || !this.lines.equals(transcriptHit.lines)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.lines.hashCode() + J1.g.a(this.snippet, Integer.hashCode(this.uid) * 31, 31);
    }

    public final String toString() {
        return "TranscriptHit(uid=" + this.uid + ", snippet=" + this.snippet + ", lines=" + this.lines + ")";
    }
}
