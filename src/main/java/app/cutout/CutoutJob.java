package app.cutout;

import android.os.SystemClock;

import kotlin.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** One cutout job's progress record. Updates and reads synchronise on the job. */
public final class CutoutJob {

    public final JSONObject status;
    public final long startTime;
    public volatile boolean cancelled;

    public CutoutJob(String id) throws JSONException {
        this.startTime = SystemClock.elapsedRealtime();
        this.status = new JSONObject()
                .put("id", id)
                .put("stage", "queued")
                .put("percent", 0.0)
                .put("message", "Getting ready")
                .put("frame", 0)
                .put("frames", 0)
                .put("eta", -1.0)
                .put("done", false)
                .put("started", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(new Date()));
    }

    /** Marks the job done: applies every [kv] pair plus "done" and a
     *  "finished" time stamp in one update. */
    public void finish(Pair... kv) {
        List<Pair> pairs = new ArrayList<>(Arrays.asList(kv));
        pairs.add(new Pair("done", true));
        pairs.add(new Pair("finished",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).format(new Date())));
        update(pairs.toArray(new Pair[0]));
    }

    public synchronized void update(Pair... kv) {
        try {
            for (Pair p : kv) {
                status.put((String) p.getFirst(), p.getSecond() == null ? JSONObject.NULL : p.getSecond());
            }
        } catch (JSONException e) {
            // rethrown unchecked, as the method declares no exceptions
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
