package app.compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;

/** Builds a typeface from a font family of resource files, by the means the API level offers. */
public interface TypefaceProvider {
    Typeface createFromFileResource(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style);
}
