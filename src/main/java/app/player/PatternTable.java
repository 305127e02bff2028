/*
 * Holds a search pattern together with its per-byte shift table, for use by
 * TranscriptStore.indexOfPattern.
 */
package app.player;

public final class PatternTable {
    public final byte[] pattern;
    public final int[] skipTable;

    public PatternTable(byte[] pattern) {
        this.pattern = pattern;
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) {
            table[i] = this.pattern.length;
        }
        this.skipTable = table;
        int length = this.pattern.length - 1;
        // Each byte except the last gets its distance to the pattern end, and later occurrences
        // overwrite earlier ones. For "abca" that gives a=3, b=2, c=1, and 4 for every other byte.
        for (int i = 0; i < length; i++) {
            this.skipTable[this.pattern[i] & 255] = this.pattern.length - 1 - i;
        }
    }
}
