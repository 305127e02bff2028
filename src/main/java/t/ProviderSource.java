package t;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontRequest;

/**
 * A font family served by a font provider: the request, an optional fallback request, the fetch
 * mode (0 blocks), the timeout in ms (-1 waits without limit) and a system family to try first.
 */
public final class ProviderSource implements FontResourcesParserCompat.FamilyResourceEntry {
    public final FontRequest request;
    public final FontRequest fallbackRequest;
    public final int fetchMode;
    public final int timeoutMs;
    public final String familyName;

    public ProviderSource(FontRequest request, FontRequest fallbackRequest, int fetchMode, int timeoutMs, String familyName) {
        this.request = request;
        this.fallbackRequest = fallbackRequest;
        this.fetchMode = fetchMode;
        this.timeoutMs = timeoutMs;
        this.familyName = familyName;
    }
}
