/*
 * Helpers for DRM callbacks built on Media3 data sources. Two predicates recognise a
 * NoSuchMethodError, on SDK 34 only, whose message names a constructor of ResourceBusyException or
 * NotProvisionedException. fetchFollowingRedirects POSTs a body and reads the whole reply,
 * retrying at the new location on 307 and 308, and reports any failure as a
 * MediaDrmCallbackException.
 */
package app.compat;

import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceInputStream;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.StatsDataSource;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import app.tasks.AndroidVersion;
import app.tasks.Checks;

public abstract class MediaDrmUtil {

    /**
     * Both predicates give false on any other SDK, for any other throwable type, and when the
     * message is null.
     */
    public static boolean isResourceBusyError(Throwable th) {
        return AndroidVersion.sdkInt == 34 && (th instanceof NoSuchMethodError) && th.getMessage() != null && th.getMessage().contains("Landroid/media/ResourceBusyException;.<init>(");
    }

    public static boolean isNotProvisionedError(Throwable th) {
        return AndroidVersion.sdkInt == 34 && (th instanceof NoSuchMethodError) && th.getMessage() != null && th.getMessage().contains("Landroid/media/NotProvisionedException;.<init>(");
    }

    // Sends the request and follows at most five 307/308 redirects.
    public static byte[] fetchFollowingRedirects(DataSource source, String url, byte[] body, Map map) throws MediaDrmCallbackException {
        // The stats wrapper records the last opened URI, response headers and bytes read, which
        // the failure exception carries.
        StatsDataSource connection = new StatsDataSource(source);
        Uri uri = Uri.parse(url);
        Checks.checkNotNull(uri, "The uri must be set.");
        // POST from position 0 with unset length, so the whole reply is read, gzip allowed; only
        // the URI of this spec changes on a redirect.
        DataSpec request = new DataSpec.Builder().setUri(uri).setHttpMethod(DataSpec.HTTP_METHOD_POST).setHttpBody(body).setHttpRequestHeaders(map).setPosition(0L).setLength(-1L).setKey(null).setFlags(DataSpec.FLAG_ALLOW_GZIP).build();
        int i = 0;
        try {
            while (true) {
                DataSourceInputStream attemptD = new DataSourceInputStream(connection, request);
                try {
                    return Util.toByteArray(attemptD);
                } catch (HttpDataSource.InvalidResponseCodeException e) {
                    String location = null;
                    // Only 307 and 308 are followed, as these codes keep the POST method and body,
                    // and only the first Location value is used. i counts followed redirects: once
                    // it reaches 5, a sixth redirect leaves location null and is rethrown.
                    if ((e.responseCode == 307 || e.responseCode == 308) && i < 5) {
                        Map headers = e.headerFields;
                        if (headers != null) {
                            List list = (List) headers.get("Location");
                            if (list != null && !list.isEmpty()) {
                                location = (String) list.get(0);
                            }
                        }
                    }
                    if (location == null) {
                        throw e;
                    }
                    i++;
                    // buildUpon keeps method, body and headers from the previous spec.
                    DataSpec.Builder builder = request.buildUpon();
                    Uri target = Uri.parse(location);
                    Checks.checkNotNull(target, "The uri must be set.");
                    request = builder.setUri(target).build();
                } finally {
                    // Each attempt's stream is closed before the next try or the return, and an
                    // error from closing is ignored.
                    try {
                        attemptD.close();
                    } catch (IOException unused) {
                    }
                }
            }
        } catch (Exception e) {
            Uri lastUri = Objects.requireNonNull(connection.getLastOpenedUri());
            Map responseHeaders = connection.getResponseHeaders();
            // Failures, including a redirect that is not followed, leave as a
            // MediaDrmCallbackException that wraps the cause.
            throw new MediaDrmCallbackException(request, lastUri, responseHeaders, connection.getBytesRead(), e);
        }
    }
}
