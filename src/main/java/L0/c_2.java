package L0;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * media3's TtmlNode (package-private in media3-extractor), as the subtitle role of ProjectExporter
 * reads it: h is the node's region id; d collects the event times, g the image cues, i the text
 * cues and h applies the styles and regions to them.
 */
public abstract class c_2 {
    public String h;

    public abstract void d(TreeSet<Long> out, boolean descendantsOnly);

    public abstract void g(long timeUs, String regionId, List imageCues);

    public abstract void i(long timeUs, boolean descendantsOnly, String regionId, Map regionOutputs);

    public abstract void h(long timeUs, Map globalStyles, Map regionMap, String regionId, Map regionOutputs);
}
