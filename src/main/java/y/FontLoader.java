/*
 * Turns font requests into typefaces. getFontSync first checks an LRU cache under the caller's
 * key, then asks each request's provider in turn, and caches and returns the first typeface it
 * builds. If none can be built, it returns the failure code of the last request it tried.
 * createCacheId derives a key from the request identifiers and the style. A single-thread
 * executor, a lock and a map of pending consumers are shared statics for running and joining
 * fetches.
 */
package y;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Fetches typefaces from font providers and caches them by cache id (androidx FontRequestWorker). */
public final class FontLoader {
    /**
     * Holds at most 16 typefaces; beyond that, the least recently used entry is evicted.
     */
    public static final LruCache cache = new LruCache(16);
    /**
     * With zero core threads and one maximum, tasks run one at a time on a single thread, which
     * ends after 10 idle seconds. The unbounded queue holds the tasks that wait.
     */
    public static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    public static final Object lock = new Object();
    /** Cache id to the consumers waiting for that fetch. */
    public static final SimpleArrayMap pending = new SimpleArrayMap();

    /** For example "com.example.fonts-com.example-Roboto-0" for one request and style 0. */
    public static String createCacheId(int style, List requests) {
        StringBuilder id = new StringBuilder();
        // Each request adds its identifier, a dash and the style, joined by semicolons. For two
        // requests A and B with style 2, this gives A-2;B-2.
        for (int i = 0; i < requests.size(); i++) {
            if (i > 0) {
                id.append(';');
            }
            id.append(((FontRequest) requests.get(i)).getIdentifier()).append('-').append(style);
        }
        return id.toString();
    }

    /**
     * The first request whose provider gives usable fonts makes the typeface. Failure codes: -1
     * provider not found, -2 wrong certificates, 1 font not found, -3 load error.
     */
    public static TypefaceResult getFontSync(String key, Context context, List requests, int style) {
        // A cache hit skips every provider query for this key.
        Typeface cached = (Typeface) cache.get(key);
        if (cached != null) {
            return new TypefaceResult(cached);
        }
        // Starts as font-not-found, so an empty request list returns that code.
        int code = FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
        // Each failure below sets code and moves on to the next request, so later requests can
        // overwrite earlier codes.
        for (Object request : requests) {
            FontsContractCompat.FontFamilyResult family;
            try {
                family = FontsContractCompat.fetchFonts(context, null, (FontRequest) request);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing provider package ends only this request's attempt.
                code = FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND;
                continue;
            }
            if (family.getStatusCode() != FontFamilyResult.STATUS_OK) {
                // Any status other than OK or wrong certificates is reported as a load error.
                code = family.getStatusCode() == FontFamilyResult.STATUS_WRONG_CERTIFICATES ? FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES : FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
                continue;
            }
            FontsContractCompat.FontInfo[] fonts = family.getFonts();
            // A null or empty font list counts as not found.
            code = fonts == null || fonts.length == 0 ? FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND : FontRequestCallback.RESULT_OK;
            // Stops at the first font with a nonzero result. Negative results become load errors
            // and positive ones are kept as they are. For example, results 0 and 3 leave code 3,
            // and the request is skipped.
            for (int i = 0; code == FontRequestCallback.RESULT_OK && i < fonts.length; i++) {
                int result = fonts[i].getResultCode();
                code = result < 0 ? FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR : result;
            }
            if (code != FontRequestCallback.RESULT_OK) {
                continue;
            }
            // Reached only when every font reported 0.
            Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, fonts, style);
            if (typeface != null) {
                // Only successful typefaces are cached, under the caller's key.
                cache.put(key, typeface);
                return new TypefaceResult(typeface);
            }
            // A null typeface becomes a load error, and the next request is tried.
            code = FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
        }
        // Reached when no request produced a typeface.
        return new TypefaceResult(code);
    }
}
