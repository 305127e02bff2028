/*
 * Returns the UTF-8 URL-decoded value of the first '&'-separated pair whose name equals the key,
 * else an empty string; for "a=1&b=x%20y" and key "b" it returns "x y".
 */
package app.compat;

import java.net.URLDecoder;
import java.util.Iterator;

import app.regex.StringUtils;

public abstract class QueryParams {
    public static final String getQueryParam(String query, String key) {
        Iterator it = StringUtils.split(query, new char[]{'&'}, 0, 6).iterator();
        while (it.hasNext()) {
            String pair = (String) it.next();
            int indexOfChar = StringUtils.indexOfChar(pair, '=', false, 6);
            // A positive index skips pairs without '=' or with an empty name; names compare
            // case-sensitively.
            if (indexOfChar > 0 && pair.substring(0, indexOfChar).equals(key)) {
                Object failure;
                int i = indexOfChar + 1;
                try {
                    String substring = pair.substring(i);
                    failure = URLDecoder.decode(substring, "UTF-8");
                } catch (Throwable th) {
                    failure = new kotlin.Result.Failure(th);
                }
                // A value that fails to decode yields an empty string, like a missing key.
                if (failure instanceof kotlin.Result.Failure) failure = "";
                return (String) failure;
            }
        }
        return "";
    }
}
