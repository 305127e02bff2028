package app.compat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The query parsing that every byte route and JSON route reads its parameters through. */
public class QueryParamsTest {
    @Test
    public void decodesTheFirstValueOfTheKey() {
        assertEquals("/sdcard/a b.mp4", QueryParams.getQueryParam("t=1&path=%2Fsdcard%2Fa+b.mp4&path=x", "path"));
        assertEquals("1", QueryParams.getQueryParam("t=1&path=x", "t"));
        assertEquals("", QueryParams.getQueryParam("t=", "t"));
    }

    @Test
    public void absentUnnamedOrUndecodableValuesAreEmpty() {
        assertEquals("", QueryParams.getQueryParam("a=1&b=2", "c"));
        assertEquals("", QueryParams.getQueryParam("=1&flag", "flag"));
        assertEquals("", QueryParams.getQueryParam("", "a"));
        assertEquals("", QueryParams.getQueryParam("h=%zz", "h"));
        // the key is compared as written, not decoded
        assertEquals("", QueryParams.getQueryParam("a%20b=1", "a b"));
    }
}
