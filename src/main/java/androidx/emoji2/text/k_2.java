package androidx.emoji2.text;

import tables.FlatBufferTable;

/** An emoji's metadata: its table and the cached glyph answer c (0 unknown, 1 none, 2 has glyph). */
public final class k_2 {

    public final FlatBufferTable table;
    public int c;

    public k_2(FlatBufferTable table) {
        this.table = table;
    }

    public FlatBufferTable c() {
        return this.table;
    }
}
