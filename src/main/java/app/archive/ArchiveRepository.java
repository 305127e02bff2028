package app.archive;

import app.compat.QueryParams;
import app.cutout.TaskRunner;
import app.export.HttpResponse;
import app.player.PatternTable;
import app.player.TranscriptHit;
import app.player.TranscriptLine;
import app.player.TranscriptStore;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Triple;
import kotlin.io.ByteStreamsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The episode library: the episodes listed in the asset {@code assets/episodes.json} (objects with
 * id, title, date yyyymmdd, audio URL, duration in seconds and a "hosts" array of names), their
 * hosts, and search and reading of the transcripts in {@code transcripts.tfft}. A transcript's uid
 * is its entry's place in that file. Each of its 8-byte line records holds the line's start in
 * seconds and the offset of its text from the start of the text, both little-endian.
 */
public final class ArchiveRepository {
    /** The activity, which TaskRunner kind 1 builds the TranscriptStore from. */
    public final Context context;
    /** The TranscriptStore, loaded on first use. */
    public final Lazy transcripts;
    /** The episodes, read from the asset on first use (null until then). */
    public JSONArray episodeList;

    public ArchiveRepository(Context context) {
        this.context = context;
        this.transcripts = LazyKt.lazy(new TaskRunner(1, this));
    }

    /** The bundled episodes; empty when the asset is missing or unreadable. */
    public final synchronized JSONArray episodesJson() {
        if (this.episodeList == null) {
            try (InputStream in = this.context.getAssets().open("assets/episodes.json")) {
                this.episodeList = new JSONArray(new String(ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return new JSONArray();
            }
        }
        return this.episodeList;
    }

    /** GET /episodes[?host=name]: all episodes, or those the named host is on. */
    public final HttpResponse episodes(String query) throws JSONException {
        String host = QueryParams.getQueryParam(query, "host");
        JSONArray all = episodesJson();
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject episode = all.optJSONObject(i);
            if (episode != null && (host.isEmpty() || hostNames(episode).contains(host))) {
                out.put(episode);
            }
        }
        return new HttpResponse(200, new JSONObject().put("episodes", out).toString());
    }

    /** GET /episodes/hosts: each host with the number of episodes they are on, in order of first appearance. */
    public final HttpResponse hosts(String query) throws JSONException {
        JSONArray all = episodesJson();
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject episode = all.optJSONObject(i);
            if (episode != null) {
                for (String name : hostNames(episode)) {
                    Integer count = counts.get(name);
                    counts.put(name, count == null ? 1 : count + 1);
                }
            }
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            out.put(new JSONObject().put("name", entry.getKey()).put("episodes", entry.getValue()));
        }
        return new HttpResponse(200, new JSONObject().put("hosts", out).toString());
    }

    /**
     * GET /episodes/search?q=text: the transcripts that contain the text (ASCII letters in any
     * case), each with a snippet around the first match and the lines that contain it.
     */
    public final HttpResponse search(String query) throws JSONException {
        String text = QueryParams.getQueryParam(query, "q").trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            return new HttpResponse(400, new JSONObject().put("error", "no search text").toString());
        }
        TranscriptStore store = (TranscriptStore) this.transcripts.getValue();
        PatternTable pattern = new PatternTable(text.getBytes(StandardCharsets.UTF_8));
        byte[] buffer = new byte[0];
        JSONArray hits = new JSONArray();
        for (int uid = 0; uid < ((List) store.entries).size(); uid++) {
            Triple entry = store.inflateEntry(uid, buffer);
            buffer = (byte[]) entry.getFirst();
            int start = (Integer) entry.getSecond();
            int end = (Integer) entry.getThird();
            int at = TranscriptStore.indexOfPattern(buffer, start, end, pattern, true);
            if (at < 0) {
                continue;
            }
            ArrayList lines = new ArrayList();
            for (TranscriptLine line : readLines(store, buffer, start, end)) {
                byte[] lineBytes = line.text.getBytes(StandardCharsets.UTF_8);
                if (TranscriptStore.indexOfPattern(lineBytes, 0, lineBytes.length, pattern, true) >= 0) {
                    lines.add(line);
                }
            }
            // The snippet starts at the word after the first space within 60 bytes before the match,
            // or at the start of the text when that is nearer.
            int from = Math.max(start, at - 60);
            int space = TranscriptStore.indexOfPattern(buffer, from, at, TranscriptStore.SPACE_PATTERN, false);
            if (from > start && space >= 0) {
                from = space + 1;
            }
            String snippet = TranscriptStore.decodeLowercase(buffer, from, Math.min(end, at + pattern.pattern.length + 60));
            hits.put(toJson(new TranscriptHit(uid, store.censor(snippet), lines)));
        }
        return new HttpResponse(200, new JSONObject().put("q", text).put("hits", hits).toString());
    }

    /** GET /podcast/transcript?uid=n: every line of one transcript. */
    public final HttpResponse transcript(String query) throws JSONException {
        TranscriptStore store = (TranscriptStore) this.transcripts.getValue();
        int uid;
        try {
            uid = Integer.parseInt(QueryParams.getQueryParam(query, "uid"));
        } catch (NumberFormatException e) {
            uid = -1;
        }
        if (uid < 0 || uid >= ((List) store.entries).size()) {
            return new HttpResponse(404, new JSONObject().put("error", "no such transcript").toString());
        }
        Triple entry = store.inflateEntry(uid, new byte[0]);
        byte[] buffer = (byte[]) entry.getFirst();
        JSONArray lines = new JSONArray();
        for (TranscriptLine line : readLines(store, buffer, (Integer) entry.getSecond(), (Integer) entry.getThird())) {
            lines.put(lineJson(line));
        }
        return new HttpResponse(200, new JSONObject().put("uid", uid).put("lines", lines).toString());
    }

    /** The lines of an inflated transcript whose text is buffer[start, end), censored. */
    private static List<TranscriptLine> readLines(TranscriptStore store, byte[] buffer, int start, int end) {
        ArrayList<TranscriptLine> lines = new ArrayList<>();
        int count = start / 8;
        for (int i = 0; i < count; i++) {
            int lineStart = start + TranscriptStore.readIntLE(i * 8 + 4, buffer);
            int lineEnd = i + 1 < count ? start + TranscriptStore.readIntLE(i * 8 + 12, buffer) : end;
            if (lineStart < start || lineEnd > end || lineStart > lineEnd) {
                break;
            }
            String text = new String(buffer, lineStart, lineEnd - lineStart, StandardCharsets.UTF_8).trim();
            lines.add(new TranscriptLine(TranscriptStore.readIntLE(i * 8, buffer), store.censor(text)));
        }
        return lines;
    }

    private static List<String> hostNames(JSONObject episode) {
        ArrayList<String> names = new ArrayList<>();
        JSONArray hosts = episode.optJSONArray("hosts");
        for (int i = 0; hosts != null && i < hosts.length(); i++) {
            String name = hosts.optString(i);
            if (!name.isEmpty()) {
                names.add(name);
            }
        }
        return names;
    }

    private static JSONObject toJson(TranscriptHit hit) throws JSONException {
        JSONArray lines = new JSONArray();
        for (Object line : hit.lines) {
            lines.put(lineJson((TranscriptLine) line));
        }
        return new JSONObject().put("uid", hit.uid).put("snippet", hit.snippet).put("lines", lines);
    }

    private static JSONObject lineJson(TranscriptLine line) throws JSONException {
        return new JSONObject().put("t", line.seconds).put("text", line.text);
    }
}
