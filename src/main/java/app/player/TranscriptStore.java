/*
 * Loads a packed transcript archive from the app assets once, at construction, and serves single
 * transcripts from it. The constructor checks the header and builds the entry table. A missing or
 * malformed file leaves the store empty with loaded false; an archive with zero entries loads with
 * loaded true and an empty table. inflateEntry decompresses one entry into a reusable buffer and
 * reports where its text lies. The static helpers search raw bytes, decode byte ranges as
 * lowercase UTF-8 and read little-endian ints, while censor rewrites matches of a fixed word
 * pattern in display text.
 */
package app.player;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

import com.lorronia.app.MainActivity;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.zip.Inflater;

import kotlin.Triple;
import kotlin.collections.ArraysKt;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class TranscriptStore {
    public byte[] data;
    public List<TranscriptEntry> entries;
    public final Q2.Regex censorPattern;
    public boolean loaded;
    /**
     * A single space byte: its skip table is 1 for every byte, so a search with it is a plain
     * forward scan.
     */
    public static final PatternTable SPACE_PATTERN = new PatternTable(new byte[]{32});

    public TranscriptStore(MainActivity mainActivity) {
        this.data = new byte[0];
        this.entries = CollectionsKt.emptyList();
        try {
            byte[] bytes;
            InputStream open = mainActivity.getAssets().open("transcripts.tfft");
            try {
                Intrinsics.checkNotNull(open);
                bytes = ByteStreamsKt.readBytes(open);
            } catch (Throwable error) {
                try {
                    throw error;
                } catch (Throwable rethrown) {
                    CloseableKt.closeFinally(open, error);
                    throw rethrown;
                }
            }
            CloseableKt.closeFinally(open, null);
            // header: 8-byte magic, entry count, then 16 bytes per entry
            if (bytes.length >= 12) {
                Charset charset = Charsets.US_ASCII;
                if (new String(bytes, 0, 8, charset).equals("TFFT0001")) {
                    int count = readIntLE(8, bytes);
                    // Example: a count of 3 puts the record table at bytes 12 to 59 and dataStart
                    // at 60. Each record holds four little-endian ints, and the first is an offset
                    // relative to dataStart.
                    int dataStart = (count * 16) + 12;
                    if (bytes.length >= dataStart) {
                        ArrayList arrayList = new ArrayList(count);
                        int index = 0;
                        while (true) {
                            if (index >= count) {
                                this.data = bytes;
                                this.entries = arrayList;
                                this.loaded = true;
                                break;
                            }
                            int recordOffset = index * 16;
                            TranscriptEntry transcriptEntry = new TranscriptEntry(readIntLE(recordOffset + 12, bytes) + dataStart, readIntLE(recordOffset + 16, bytes), readIntLE(recordOffset + 20, bytes), readIntLE(recordOffset + 24, bytes));
                            // A single record pointing past the end of the file abandons the whole
                            // table, so data, entries and loaded keep their empty defaults.
                            if (transcriptEntry.offset + transcriptEntry.compressedSize > bytes.length) {
                                break;
                            }
                            arrayList.add(transcriptEntry);
                            index++;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // a missing or unreadable file leaves the store empty
        }
        // A word-boundary pattern with three groups: a single letter, a stem with a few listed
        // endings, and any trailing word characters.
        this.censorPattern = new Q2.Regex(0, "\\b(n)(igg(?:er|a|ah|uh|az))(\\w*)");
    }

    /**
     * Horspool search for the pattern in haystack[from, to), returning the first match start or
     * -1. Each window is compared from its last byte backwards; on a mismatch the window shifts by
     * the skip value of its last byte. With ignoreCase only ASCII capitals in the haystack are
     * folded, so the pattern must already be lowercase to match.
     */
    public static int indexOfPattern(byte[] haystack, int from, int to, PatternTable patternTable, boolean ignoreCase) {
        byte[] needle = patternTable.pattern;
        int length = needle.length;
        if (length == 0 || to - from < length) {
            return -1;
        }
        int position = from;
        int last = to - length;
        while (position <= last) {
            int patternIndex = length - 1;
            while (patternIndex >= 0) {
                int current = haystack[position + patternIndex] & 255;
                if (ignoreCase && 65 <= current && current < 91) {
                    current += 32;
                }
                if (current != (patternTable.pattern[patternIndex] & 255)) {
                    break;
                }
                patternIndex--;
            }
            if (patternIndex < 0) {
                return position;
            }
            int skipByte = haystack[(position + length) - 1] & 255;
            if (ignoreCase && 65 <= skipByte && skipByte < 91) {
                skipByte += 32;
            }
            // Example with the pattern "abca": a window ending in b shifts by 2, and one ending in
            // a byte absent from the pattern shifts by the full length of 4.
            position += patternTable.skipTable[skipByte];
        }
        return -1;
    }

    /**
     * Returns bytes start..end as a String with only ASCII A to Z folded to lowercase. Non-ASCII
     * letters keep their case.
     */
    public static String decodeLowercase(byte[] bytes, int start, int end) {
        // move both ends off UTF-8 continuation bytes
        while (start < end && (bytes[start] & 192) == 128) {
            start++;
        }
        // end is exclusive, so a continuation byte at end means a character straddles the cut, and
        // stepping back to its lead byte drops that character whole. Example: with é stored as C3
        // A9 and end on A9, end moves back to C3 and é is excluded.
        while (end > start && end < bytes.length && (bytes[end] & 192) == 128) {
            end--;
        }
        if (start >= end) {
            return "";
        }
        ArraysKt.copyOfRangeToIndexCheck(end, bytes.length);
        byte[] copy = Arrays.copyOfRange(bytes, start, end);
        Intrinsics.checkNotNullExpressionValue(copy, "copyOfRange(...)");
        for (int i = 0; i < copy.length; i++) {
            int value = copy[i] & 255;
            if (65 <= value && value < 91) {
                copy[i] = (byte) (value + 32);
            }
        }
        return new String(copy, Charsets.UTF_8);
    }

    /**
     * Reads four bytes at offset as a little-endian int: 01 02 00 00 gives 513. The bytes at
     * offset through offset + 3 must lie inside the array.
     */
    public static int readIntLE(int offset, byte[] bytes) {
        return (bytes[offset + 3] & 255) << 24 | (bytes[offset] & 255) | ((bytes[offset + 1] & 255) << 8) | ((bytes[offset + 2] & 255) << 16);
    }

    /**
     * Returns s with every match of censorPattern replaced by what the replacement object produces
     * for it, and the text between matches copied unchanged. When there is no match, s comes back
     * as is.
     */
    public final String censor(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        c0.b_2 replacement = new c0.b_2(16);
        Q2.e_2 match = Q2.Regex.a(this.censorPattern, s);
        if (match == null) {
            return s.toString();
        }
        int length = s.length();
        StringBuilder sb = new StringBuilder(length);
        int position = 0;
        // Each pass appends the gap before the current match and then its replacement, and looks
        // for the next match from where the current one ended. The loop ends when no match remains
        // or the copy position reaches the end of s.
        do {
            sb.append((CharSequence) s, position, match.b().g);
            sb.append(replacement.c_3(match));
            position = match.b().h + 1;
            Matcher matcher = match.a;
            int matchEnd = matcher.end();
            // an empty match moves one character on so the search cannot stall
            int step = 1;
            if (matcher.end() != matcher.start()) {
                step = 0;
            }
            int nextStart = matchEnd + step;
            String input = match.b;
            match = null;
            if (nextStart <= input.length()) {
                Matcher next = matcher.pattern().matcher(input);
                Intrinsics.checkNotNullExpressionValue(next, "matcher(...)");
                if (next.find(nextStart)) {
                    match = new Q2.e_2(next, input);
                }
            }
            if (position >= length) {
                break;
            }
        } while (match != null);
        if (position < length) {
            sb.append((CharSequence) s, position, length);
        }
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    /**
     * Decompresses one entry and returns a Triple of the buffer actually used plus the start and
     * end of the text in it, so callers must keep the returned buffer for reuse. A range of 0..0
     * means an empty entry or a failure. An index outside entries throws, because the lookup sits
     * outside the try.
     */
    public final Triple inflateEntry(int index, byte[] buffer) {
        TranscriptEntry transcriptEntry = this.entries.get(index);
        if (buffer.length < transcriptEntry.size) {
            // Growth at least doubles the buffer: a 1000-byte buffer that needs 1500 becomes 2000
            // bytes, and one that needs 3000 becomes 3000.
            buffer = new byte[Math.max(transcriptEntry.size, buffer.length * 2)];
        }
        byte[] output = buffer;
        int size = transcriptEntry.size;
        if (size <= 0) {
            return new Triple(output, 0, 0);
        }
        // true selects raw deflate, so entries carry no zlib header or checksum.
        Inflater inflater = new Inflater(true);
        try {
            inflater.setInput(this.data, transcriptEntry.offset, transcriptEntry.compressedSize);
            int written = 0;
            while (!inflater.finished() && written < size) {
                int inflated = inflater.inflate(output, written, size - written);
                // Stops if inflation stalls for lack of input or a dictionary, so truncated data
                // cannot loop forever.
                if (inflated == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                written += inflated;
            }
            if (written != size) {
                return new Triple(output, 0, 0);
            }
            // the text follows a table of 8-byte index records
            int textStart = transcriptEntry.indexCount * 8;
            // Example: an indexCount of 5 puts the text at bytes 40 to size. An index table larger
            // than the output is treated as a failure.
            return textStart > size ? new Triple(output, 0, 0) : new Triple(output, textStart, size);
        } catch (Throwable error) {
            return new Triple(output, 0, 0);
        } finally {
            inflater.end();
        }
    }
}
