// Stand-in for the podcast API (TaskDispatcher.podcastApi; the real one is https://api.podcasts.example): its episode
// audio, /v1/episodes/audio/ID, streamed (with byte ranges, as the probe `Range: bytes=0-0` and players ask) from the
// file of one folder named by the episode's id (ID or ID.ext); an episode without a file is 404. No folder: all 404.
package com.lorronia.app;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInPodcasts extends StandInServer {
    static final Map<String, String> TYPES = Map.of("mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/wav",
            "ogg", "audio/ogg", "opus", "audio/ogg", "flac", "audio/flac");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    final File folder;

    /** folder: the episodes' audio files, or null for none */
    public StandInPodcasts(File folder) throws IOException {
        this.folder = folder;
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath(), id = path.substring(path.lastIndexOf('/') + 1);
        File file = null;
        for (File f : folder == null || !path.startsWith("/v1/episodes/audio/") || folder.listFiles() == null ? new File[0] : folder.listFiles()) {
            if (f.isFile() && (f.getName().equals(id) || f.getName().startsWith(id + ".")) && !id.isEmpty()) file = f;
        }
        if (file == null) {
            json(ex, 404, error("no such episode"));
            return;
        }
        long length = file.length(), from = 0, to = length - 1;
        Matcher range = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        boolean partial = range.matches();
        if (partial && range.group(1).isEmpty()) from = Math.max(0, length - Long.parseLong(range.group(2)));
        else if (partial) from = Long.parseLong(range.group(1));
        if (partial && !range.group(1).isEmpty() && !range.group(2).isEmpty()) to = Math.min(to, Long.parseLong(range.group(2)));
        if (from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
            send(ex, 416, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT), "application/octet-stream"));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (partial) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
        try (InputStream in = Files.newInputStream(file.toPath()); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buf = new byte[65536];
            for (long left = to - from + 1; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                out.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException closed) {
            // the player stopped reading (a seek, a pause)
        }
    }
}
