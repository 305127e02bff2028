package app.compat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.common.util.Log;

import com.google.firebase.encoders.EncodingException;

/** Small shared helpers: string joins, one-entry JSON objects, a log line and encoder field tags. */
public abstract class Registrar {
    /** {"key": value} as JSON text. checkMessage names the value in a failed null check. */
    public static final String jsonOf(String key, Object value, String checkMessage) {
        try {
            return new JSONObject().put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(checkMessage, e);
        }
    }

    public static final String jsonPair(String key, Object value, String checkMessage) {
        return jsonOf(key, value, checkMessage);
    }

    public static final String jsonString(String key, Object value, String checkMessage) {
        return jsonOf(key, value, checkMessage);
    }

    public static final String jsonObjectString(String key, Object value, String checkMessage) {
        return jsonOf(key, value, checkMessage);
    }

    public static final String concat(String a, String b) {
        return a + b;
    }

    public static final String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** prefix followed by value. */
    public static final String concat(int value, String prefix) {
        return prefix + value;
    }

    public static final String prefixInt(int value, String prefix) {
        return prefix + value;
    }

    public static final String append(String a, String b) {
        return a + b;
    }

    public static final String appendSuffix(String a, String b) {
        return a + b;
    }

    public static final String withSuffix(String a, String b) {
        return a + b;
    }

    public static final String join(String a, String b, String c) {
        return a + b + c;
    }

    public static final String joinWithDot(String a, String b, String c) {
        return a + b + c;
    }

    public static final String wrap(String a, String b, String c) {
        return a + b + c;
    }

    public static final String build(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    /** Logs prefix followed by value as a warning under tag. */
    public static final void warn(int value, String prefix, String tag) {
        Log.w(tag, prefix + value);
    }

    /** The failure for a value no encoder is registered for. */
    public static final EncodingException unsupported(Object value) {
        return new EncodingException("Couldn't find encoder for type " + value.getClass().getCanonicalName());
    }

    /** A new map holding value under key. */
    public static final HashMap annotate(Class<?> key, Object value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    /** The frozen map, tagged with tag. */
    public static final Object nest(HashMap map, int tag) {
        return Collections.singletonMap(tag, freeze(map));
    }

    /** A read-only copy of map. */
    public static final Map freeze(HashMap map) {
        return Collections.unmodifiableMap(new HashMap(map));
    }
}
