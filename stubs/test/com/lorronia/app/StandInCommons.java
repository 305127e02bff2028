// Stand-in for Wikimedia Commons (WikimediaSearch.apiBase and uploadBase; the real ones are https://commons.wikimedia.org
// and https://upload.wikimedia.org): its media search (/w/api.php, generator=search) over the media files of one folder,
// each taken as public domain: a file matches when its name holds every word of the query and none of the excluded
// ones, and its type is the search's filetype (bitmap, video, audio). Each hit has its size in bytes, its type and, for
// pictures, its width and height, for what the device's decoders read (StandInMedia) its duration, and its description
// page (/wiki/File:NAME, served here). Its upload host serves the files' bytes (/wikipedia/commons/NAME). No folder: no hits.
package com.lorronia.app;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInCommons extends StandInServer {
    static final Map<String, String> TYPES = Map.ofEntries(Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"),
            Map.entry("png", "image/png"), Map.entry("gif", "image/gif"), Map.entry("webp", "image/webp"), Map.entry("tif", "image/tiff"),
            Map.entry("tiff", "image/tiff"), Map.entry("webm", "video/webm"), Map.entry("ogv", "video/ogg"), Map.entry("mp4", "video/mp4"),
            Map.entry("mpg", "video/mpeg"), Map.entry("mpeg", "video/mpeg"), Map.entry("ogg", "audio/ogg"), Map.entry("oga", "audio/ogg"),
            Map.entry("opus", "audio/ogg"), Map.entry("mp3", "audio/mpeg"), Map.entry("wav", "audio/wav"), Map.entry("flac", "audio/flac"));
    final File folder;

    /** folder: the media files to search, or null for none */
    public StandInCommons(File folder) throws IOException {
        this.folder = folder;
    }

    static String type(String name) {
        return TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT), "");
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/wikipedia/commons/")) {
            File file = new File(folder, path.substring(19));
            boolean served = folder != null && !path.substring(19).contains("/") && file.isFile();
            send(ex, served ? 200 : 404, served ? type(file.getName()) : "text/plain", served ? Files.readAllBytes(file.toPath()) : new byte[0]);
            return;
        }
        if (path.startsWith("/wiki/File:")) {
            File file = new File(folder, path.substring(11));
            boolean found = folder != null && !path.substring(11).contains("/") && file.isFile();
            send(ex, found ? 200 : 404, "text/plain", (found ? "File:" + file.getName() + "\nPublic domain\n" : "").getBytes("UTF-8"));
            return;
        }
        if (!path.equals("/w/api.php")) {
            json(ex, 404, error("no such route"));
            return;
        }
        Map<String, String> q = query(ex);
        String kind = "";
        StringBuilder words = new StringBuilder(), excluded = new StringBuilder();
        for (String term : q.getOrDefault("gsrsearch", "").toLowerCase(Locale.ROOT).split("\\s+")) {
            if (term.startsWith("filetype:")) kind = term.substring(9).replace("bitmap", "image");
            else if (term.startsWith("-")) excluded.append(term.replaceFirst("^-(intitle:)?", "")).append(' ');
            else if (!term.startsWith("haswbstatement:")) words.append(term.replaceFirst("^intitle:", "")).append(' ');
        }
        String[] names = folder == null || folder.list() == null ? new String[0] : folder.list();
        Arrays.sort(names);
        int offset = Integer.parseInt(q.getOrDefault("gsroffset", "0")), limit = Integer.parseInt(q.getOrDefault("gsrlimit", "10")), found = 0;
        JSONObject pages = new JSONObject();
        for (int i = 0; i < names.length; i++) {
            String name = names[i], lower = name.toLowerCase(Locale.ROOT);
            boolean match = !type(name).isEmpty() && type(name).startsWith(kind) && new File(folder, name).isFile();
            for (String word : words.toString().split(" ")) match &= lower.contains(word);
            for (String word : excluded.toString().trim().split(" ")) match &= word.isEmpty() || !lower.contains(word);
            if (!match || found++ < offset || found > offset + limit) continue;
            String encoded = URLEncoder.encode(name, "UTF-8").replace("+", "%20"), url = base() + "/wikipedia/commons/" + encoded;
            JSONObject meta = new JSONObject().put("License", new JSONObject().put("value", "pd"))
                    .put("LicenseShortName", new JSONObject().put("value", "Public domain"))
                    .put("ObjectName", new JSONObject().put("value", name.substring(0, name.lastIndexOf('.'))));
            JSONObject info = new JSONObject().put("url", url).put("mime", type(name)).put("size", new File(folder, name).length()).put("extmetadata", meta)
                    .put("descriptionurl", base() + "/wiki/File:" + encoded);
            try {
                info.put("duration", StandInMedia.open(new File(folder, name).getPath()).durationUs / 1e6);
            } catch (IOException e) {
                // a file the device's decoders refuse has no duration
            }
            if (type(name).startsWith("image/")) picture(new File(folder, name), info.put("thumburl", url));
            pages.put(String.valueOf(i + 1), new JSONObject().put("pageid", i + 1).put("ns", 6).put("title", "File:" + name)
                    .put("index", found).put("videoinfo", new JSONArray().put(info)));
        }
        json(ex, 200, pages.length() == 0 ? new JSONObject() : new JSONObject().put("query", new JSONObject().put("pages", pages)));
    }

    /** A picture's width and height, where the JDK reads its format. */
    static void picture(File file, JSONObject info) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return;
            ImageReader reader = readers.next();
            reader.setInput(in);
            info.put("width", reader.getWidth(0)).put("height", reader.getHeight(0));
            reader.dispose();
        }
    }
}
