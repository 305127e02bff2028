package J1;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Code its callers share: string building, hash steps, encoder field tables. */
public final class g {
    /** One data-class hash step: (h + s.hashCode()) * m. */
    public static int a(String s, int h, int m) {
        return (h + s.hashCode()) * m;
    }

    /** A protobuf field tag around the properties built so far. */
    public static Object b(Object properties, int tag) {
        return Collections.singletonMap(tag, properties);
    }

    /** The exception an encoder without an encoding throws. */
    public static RuntimeException e(Object value) {
        return new UnsupportedOperationException(String.valueOf(value));
    }

    public static String f(int value, String prefix) {
        return prefix + value;
    }

    public static String i(StringBuilder sb, String a, String b) {
        return sb.append(a).append(b).toString();
    }

    /** A field's property map holding one annotation under its type. */
    public static Object j(Class type, Object annotation) {
        return Collections.singletonMap(type, annotation);
    }

    /** The field's properties, frozen. */
    public static Object r(Object properties) {
        return Collections.unmodifiableMap(new HashMap<>((Map<?, ?>) properties));
    }

    public static String s(String a, String b) {
        return a + b;
    }
}
