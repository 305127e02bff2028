/*
 * Stores a writer plus the encoder maps, fallback and null flag it is given, and turns each added
 * value into JSON text with org.json's JSONObject.wrap.
 */
package json;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.json.JSONObject;

/** firebase-encoders-json's JsonValueObjectEncoderContext: writes values as JSON to its output. */
public class JsonValueWriter {
    public final Writer output;
    public final Map objectEncoders;
    public final Map valueEncoders;
    public final Object fallbackEncoder;
    public final boolean ignoreNullValues;

    public JsonValueWriter(Writer output, Map objectEncoders, Map valueEncoders, Object fallbackEncoder,
            boolean ignoreNullValues) {
        this.output = output;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNullValues = ignoreNullValues;
    }

    /**
     * Values are written back to back with no separator, and this is returned so calls can be
     * chained.
     */
    public JsonValueWriter add(Object value) throws IOException {
        output.write(String.valueOf(JSONObject.wrap(value)));
        return this;
    }

    /**
     * Only flushes, so the underlying writer stays open and remains the caller's to close.
     */
    public void close() throws IOException {
        output.flush();
    }
}
