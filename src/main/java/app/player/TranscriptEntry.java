package app.player;

/**
 * One record of the transcripts index: where the entry's deflated data starts in the file, its
 * compressed and inflated sizes, and how many 8-byte line records open the inflated text.
 */
public final class TranscriptEntry {
    public final int offset;
    public final int compressedSize;
    public final int size;
    public final int indexCount;

    public TranscriptEntry(int offset, int compressedSize, int size, int indexCount) {
        this.offset = offset;
        this.compressedSize = compressedSize;
        this.size = size;
        this.indexCount = indexCount;
    }
}
