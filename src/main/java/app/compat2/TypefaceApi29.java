/*
 * Adapts the androidx API 29 typeface helper to TypefaceProvider, so code that picks a font loader
 * by API level can call one method on any of them.
 */
package app.compat2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.graphics.TypefaceCompatApi29Impl;

import app.compat.TypefaceProvider;

/** The font-file loader for API 29 and up (androidx TypefaceCompatApi29Impl). */
public final class TypefaceApi29 extends TypefaceCompatApi29Impl implements TypefaceProvider {
    @Override
    public Typeface createFromFileResource(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style) {
        // Context, entry, resources and style pass through unchanged; the Typeface returned is
        // whatever the inherited androidx builder produces for this API level.
        return createFromFontFamilyFilesResourceEntry(context, entry, resources, style);
    }
}
