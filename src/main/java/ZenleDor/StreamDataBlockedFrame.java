/*
 * Holds a stream id and a data limit, and writes or reads them as variable-length integers with
 * tag 0x15.
 */
package ZenleDor;

/**
 * STREAM_DATA_BLOCKED frame of the QUIC transport protocol.
 */
class StreamDataBlockedFrame extends TlvElement {

    public long streamId = 0;
    public long maxStreamData = 0;

    public StreamDataBlockedFrame() {
        this.tag = 0x15;
    }

    public StreamDataBlockedFrame(long streamId, long maxStreamData) {
        this.tag = 0x15;
        this.streamId = streamId;
        this.maxStreamData = maxStreamData;
    }

    @Override
    public void decodeBody(PacketBuffer buffer) {
        this.streamId = buffer.readVarInt();
        this.maxStreamData = buffer.readVarInt();
    }

    @Override
    public void encodeBody(PacketBuffer buffer) {
        // encodeBody writes the type byte itself, while decodeBody reads only the two integers
        // from the buffer's current position.
        buffer.writeByte(0x15);
        buffer.writeVarInt(this.streamId);
        buffer.writeVarInt(this.maxStreamData);
    }

    @Override
    public String toString() {
        return "STREAM_DATA_BLOCKED: (StreamID: " + this.streamId + ", MaxStreamData: " + this.maxStreamData + ")";
    }

}
