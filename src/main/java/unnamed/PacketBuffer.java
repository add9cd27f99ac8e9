/*
 * Byte buffer with a logical length and three metadata values: timestamp, flags and data offset.
 * The backing array is reused and replaced only when a larger length is requested, so data.length
 * can exceed length.
 */
package unnamed;

public abstract class PacketBuffer {
    private long timestamp;
    private int flags;
    private int dataOffset;

    int length = 0;

    protected byte[] data = new byte[0];

    public PacketBuffer() { this.length = 0; }

    /**
     * Growing allocates a fresh array without copying, so the old contents are lost; shrinking
     * keeps the array, so 100 then 50 leaves a 100-byte array with length 50.
     */
    public void setLength(int length) {
        this.length = length;

        if (this.length > data.length) {
            data = new byte[length];
        }
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void copyFrom(PacketBuffer data) {
        copyData(data.getData(), data.getLength());
        copyMetadataFrom(data);
    }

    /**
     * Adopts the caller's array directly instead of copying it.
     */
    public void setData(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return length;
    }

    public void setDataOffset(int dataOffset) {
        this.dataOffset = dataOffset;
    }

    public void copyMetadataFrom(PacketBuffer data) {
        this.setTimestamp(data.getTimestamp());
        this.setFlags(data.getFlags());
        this.setDataOffset(data.getDataOffset());
    }

    /**
     * setLength first makes room for size bytes, so copying from a larger source cannot overrun
     * the destination.
     */
    public void copyData(byte[] src, int size) {
        setLength(size);
        System.arraycopy(src, 0, data, 0, size);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getDataOffset() {
        return dataOffset;
    }

    /**
     * Wall-clock milliseconds, not a monotonic clock.
     */
    public void updateTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    public long getTimestamp() {
        return timestamp;
    }
}
