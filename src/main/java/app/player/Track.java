/*
 * Immutable description of one episode: its numeric id, title, date string, audio URL and duration
 * in seconds, with value equality over all five fields.
 */
package app.player;

import kotlin.jvm.internal.Intrinsics;

public final class Track {
    public final String audio;
    public final String date;
    public final double duration;
    public final int id;
    public final String title;

    public Track(int id, String title, String date, String audio, double duration) {
        // Only audio is checked for null here, yet buildMediaItem calls methods on title and date
        // as well.
        Intrinsics.checkNotNullParameter(audio, "audio");
        this.id = id;
        this.title = title;
        this.date = date;
        this.audio = audio;
        this.duration = duration;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Track)) {
            return false;
        }
        Track track = (Track) obj;
        // Duration is compared with Double.compare, so two NaN durations count as equal while 0.0
        // and -0.0 differ. hashCode draws on the same five fields.
        if (this.id != track.id || !Intrinsics.areEqual(this.title, track.title) || !Intrinsics.areEqual(this.date, track.date) || !Intrinsics.areEqual(this.audio, track.audio) || Double.compare(this.duration, track.duration) != 0) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return Double.hashCode(this.duration) + J1.g.a(this.audio, J1.g.a(this.date, J1.g.a(this.title, Integer.hashCode(this.id) * 31, 31), 31), 31);
    }

    public final String toString() {
        return "Track(id=" + this.id + ", title=" + this.title + ", date=" + this.date + ", audio=" + this.audio + ", duration=" + this.duration + ")";
    }
}
