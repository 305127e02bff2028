/*
 * Turns photo files and picture lists into export data. marshalPictures packs the pictures, with
 * PNG bytes for any bitmap, into one Bundle and serializes it through a Parcel. jpeg decodes a
 * file at a reduced sample size, applies the EXIF rotation and a final scale, and writes the JPEG
 * through a temporary file. captureTime turns EXIF date tags into epoch milliseconds, and
 * loadDynamiteModule picks between the remote and bundled subject segmentation module. No method
 * touches instance state, so calls need no order.
 */
package photo.export;

import O.b_2;


import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;
import androidx.media3.extractor.DiscardingTrackOutput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.dynamite.DynamiteModule;
import com.google.common.collect.ImmutableList;
import com.lorronia.go.servermobile.Images;

import g0.v;
import g0.w;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import kotlin.text.StringsKt;
import kotlin.Pair;

public class PhotoExporter implements v, ExtractorOutput, Images {

	/**
	 * Each picture contributes the Bundle from its b(). The bytes hold the list under key "c" and
	 * timeTaken under "d", so a reader must unparcel a Bundle using these same keys.
	 */
	public static byte[] marshalPictures(final ImmutableList pictures, final long timeTaken) {
		final ArrayList<Bundle> bundles = new ArrayList<>(pictures.size());
		for (b_2 picture : (Iterable<b_2>) pictures) {
			final Bundle entry = picture.b();
			final Bitmap bitmap = picture.d;
			if (bitmap != null) {
				final ByteArrayOutputStream png = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument 0 is ignored. A failed compress throws
				// through checkState rather than storing empty bytes.
				androidx.media3.common.util.Assertions.checkState(bitmap.compress(Bitmap.CompressFormat.PNG, 0, png));
				entry.putByteArray(b_2.w, png.toByteArray());
			}
			bundles.add(entry);
		}
		final Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("c", bundles);
		bundle.putLong("d", timeTaken);
		return marshall(bundle);
	}
	
	/**
	 * Copies the Bundle's raw bytes out of a pooled Parcel. recycle hands the Parcel back to the
	 * pool, so it must follow marshall.
	 */
	private static byte[] marshall(Bundle bundle) {
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(bundle);
		byte[] array = parcel.marshall();
		parcel.recycle();
		return array;
	}

	public Signature[] getSignatures(PackageManager pm, String pkg) throws PackageManager.NameNotFoundException {
		return pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
	}

	/**
	 * When the installed module reports a nonzero version, selection is 1 and the bundled
	 * descriptor is never read.
	 */
	public DynamiteModule.VersionPolicy.SelectionResult loadDynamiteModule(Context context, DynamiteModule.VersionPolicy.IVersions versions) {
		DynamiteModule.VersionPolicy.SelectionResult result = new DynamiteModule.VersionPolicy.SelectionResult();
		versions.getClass();
		if ((result.remoteVersion = DynamiteModule.getRemoteVersion(context,  "com.google.android.gms.mlkit_subject_segmentation")) != 0) {
			result.selection = 1;
		} else {
			int localVersion = 0;
			try {
				// Reads the static MODULE_ID and MODULE_VERSION fields of the descriptor class
				// built into this app, using a null receiver.
				Class<?> clazz =
						context.getApplicationContext().getClassLoader().loadClass("com.google.android.gms.dynamite.descriptors.com.google.android.gms.mlkit_subject_segmentation.ModuleDescriptor");
				Field field = clazz.getDeclaredField("MODULE_ID");
				Field versionField = clazz.getDeclaredField("MODULE_VERSION");
				// A mismatched id leaves localVersion at 0, the same as a missing class or any
				// reflection failure caught below.
				if (!Objects.equal(field.get(null),  "com.google.android.gms.mlkit_subject_segmentation")) {
					Log.e("DynamiteModule", "Module descriptor id '" + field.get(null) + "' didn't match expected id 'com.google.android.gms.mlkit_subject_segmentation'");
				} else {
					localVersion = versionField.getInt(null);
				}
			} catch (ClassNotFoundException classNotFoundException) {
				Log.w("DynamiteModule", "Local module descriptor class for com.google.android.gms.mlkit_subject_segmentation not found.");
			} catch (Exception exception) {
				Log.e("DynamiteModule", "Failed to load module descriptor class: ".concat(String.valueOf(exception.getMessage())));
			}
			result.localVersion = localVersion;
			// selection is set to -1 only when a local version was read; otherwise it keeps its initial
			// value.
			if (localVersion != 0) {
				result.selection = -1;
			}
		}
		return result;
	}

	@Override
	public TrackOutput track(int id, int type) {
		// Each requested track gets a fresh DiscardingTrackOutput, so sample data is consumed and
		// dropped. The empty callbacks below keep no seek map or track state either.
		return new DiscardingTrackOutput();
	}

	@Override
	public void seekMap(SeekMap seekMap) {
	}

	@Override
	public void o(w w) {
	}

	@Override
	public void endTracks() {
	}

	@Override
	public void i() {
	}

	@Override
	public void m() {
	}

	@Override
	public void jpeg(String src, String dst, long maxSize) throws FileNotFoundException {
		if (src == null || src.length() == 0 || dst == null || dst.length() == 0) throw new IllegalArgumentException("no picture");
		final BitmapFactory.Options o = new BitmapFactory.Options();
		// A bounds-only decode reads the size without allocating pixels. A file BitmapFactory
		// cannot read leaves the size at or below zero.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, o);
		if (o.outWidth <= 0 || o.outHeight <= 0) throw new IllegalArgumentException("not a picture this phone can read");
		final int longOriginal = Math.max(o.outWidth, o.outHeight);

		int inSampleSize = 1;
		while (maxSize > 0L && (longOriginal / (inSampleSize * 2)) >= maxSize) inSampleSize *= 2;
		o.inJustDecodeBounds = false;
		o.inSampleSize = inSampleSize;
		final Bitmap free;
		{
			// The full decode can still return null after the bounds read succeeded, so it is
			// checked again.
			Bitmap kept = BitmapFactory.decodeFile(src, o);
			if (kept == null) throw new IllegalArgumentException("not a picture this phone can read");
			free = kept;
		}
		// Turn the EXIF orientation value into a rotation in degrees; unreadable EXIF leaves the picture unrotated.
		final Matrix m = new Matrix();
		{
            float rot = 0f;
			try {
                final ExifInterface exif = new ExifInterface(src);
                final String orient = exif.getAttribute("Orientation");
                int orientation = 1;
                final String t = orient;
                if (t != null) {
                    try {
                        orientation = Integer.parseInt(t);
                    } catch (final NumberFormatException notAValue) {
                        // Keep the normal orientation
                    }
                }
                final int degrees;
                switch (orientation) {
                    case 3, 4 -> degrees = 180;
                    case 5, 8 -> degrees = 270;
                    case 6, 7 -> degrees = 90;
                    default -> degrees = 0;
                }
                rot = (float) degrees;
            }
            catch (final Throwable thrown) {
                // No rotation
            }
            if (rot != 0f) m.postRotate(rot);
        }
		final int longKept = Math.max(free.getWidth(), free.getHeight());
		// The scale is based on the decoded side, not the original. In the example above,
		// 1500/2000 gives 0.75, so the 2000 px decode comes out at 1500 px.
		if (maxSize >= 1L && maxSize < longKept) {
			final float scale = (float) maxSize / (float) longKept;
			m.postScale(scale, scale);
		}
		// With neither rotation nor scale, the decoded bitmap is written as it is. Otherwise
		// createBitmap applies the matrix with filtering.
		final Bitmap out = m.isIdentity() ? free : Bitmap.createBitmap(free, 0, 0, free.getWidth(), free.getHeight(), m, true);
		final File part = new File(dst + ".part");
        try (final FileOutputStream os = new FileOutputStream(part)) {
            // The JPEG is written at quality 90. A false return from compress becomes an
            // IllegalStateException.
            if (!out.compress(Bitmap.CompressFormat.JPEG, 90, os)) throw new IllegalStateException("JPEG");
        } catch (FileNotFoundException notWritable) {
            throw notWritable;
        } catch (IOException closing) {
            // Images.jpeg lets only FileNotFoundException through; a failed close is a failed write.
            throw new IllegalStateException("could not write ".concat(dst), closing);
        }
		// The JPEG is written to a ".part" file first and only then moved to its final name.
		if (!part.renameTo(new File(dst))) throw new IllegalStateException("could not write ".concat(dst));
	}

	/**
	 * Returns milliseconds since the epoch. It returns 0 for an empty path or when neither date
	 * tag is present.
	 */
	@Override
	public long captureTime(String src) {
		long result = 0L;
		try {
			if (src == null || src.length() == 0) return result;
			final ExifInterface exif = new ExifInterface(src);
			final String original = exif.getAttribute("DateTimeOriginal");
			final Pair use;
			// DateTimeOriginal is preferred. The offset always comes from the tag paired with the
			// chosen date, so the two never mix.
			if (original != null) {
				use = new Pair(original, exif.getAttribute("OffsetTimeOriginal"));
			} else {
				final String taken = exif.getAttribute("DateTime");
				if (taken == null) return result;
				use = new Pair(taken, exif.getAttribute("OffsetTime"));
			}
			final String date = (String) use.getFirst();
			final String offset = (String) use.getSecond();
			final DateFormat parser = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
			TimeZone zone = null;
			if (offset != null) {
				// "+HH:mm" is exactly "GMT+HH:mm", which TimeZone.getTimeZone parses.
				final TimeZone byOffset = TimeZone.getTimeZone("GMT".concat(offset));
				zone = byOffset;
			}
			// Without an offset tag, the time is read in the device's default zone.
			// TimeZone.getTimeZone returns GMT for an id it cannot parse, so a malformed offset
			// yields GMT rather than null.
			if (zone == null) zone = TimeZone.getDefault();
			parser.setTimeZone(zone);
			// Whitespace is trimmed before parsing. Text the pattern cannot match throws
			// ParseException, which the catch turns into 0.
			final Date dated = parser.parse(StringsKt.trim(date).toString());
			long result1 = 0L;
			Date dated1 = dated;
			if (dated1 != null) result1 = dated1.getTime();
			result = result1;
		}
		catch (Exception malformedDate) {
			result = 0L;
		} // An unreadable EXIF time gives 0.
		return result;
	}
}
