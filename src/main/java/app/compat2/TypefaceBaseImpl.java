/*
 * Adapts the androidx API 26 typeface helper to TypefaceProvider, so code that picks a font loader
 * by API level can call one method on any of them.
 */
package app.compat2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.graphics.TypefaceCompatApi26Impl;

import app.compat.TypefaceProvider;

/** The font-file loader for below API 28 (androidx TypefaceCompatApi26Impl). */
public final class TypefaceBaseImpl extends TypefaceCompatApi26Impl implements TypefaceProvider {
    @Override
    public Typeface createFromFileResource(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style) {
        // Context, entry, resources and style pass through unchanged; the Typeface returned is
        // whatever the inherited androidx API 26 builder produces.
        return createFromFontFamilyFilesResourceEntry(context, entry, resources, style);
    }
}
