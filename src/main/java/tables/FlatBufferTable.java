package tables;

import java.nio.ByteBuffer;

/** A flatbuffer table: its buffer and the table's position in it. */
public class FlatBufferTable {

    public ByteBuffer buffer;
    public int position;

    /** Offset of the field at vtableOffset within the table, or 0 when the field is absent. */
    public int fieldOffset(int vtableOffset) {
        int vtable = this.position - this.buffer.getInt(this.position);
        return vtableOffset < this.buffer.getShort(vtable) ? this.buffer.getShort(vtable + vtableOffset) : 0;
    }
}
