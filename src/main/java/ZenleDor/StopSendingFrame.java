/*
 * A frame with tag 5 that carries a stream id and an application error code, both as
 * variable-length longs.
 */
package ZenleDor;

class StopSendingFrame extends TlvElement {
    public long streamId;
    public long appErrorCode;

    public StopSendingFrame() {
        tag = 5;
    }

    public StopSendingFrame(long streamId, long appErrorCode) {
        tag = 5;
        this.streamId = streamId;
        this.appErrorCode = appErrorCode;
    }

    @Override
    public void decodeBody(PacketBuffer buffer) {
        streamId = buffer.readVarLong();
        appErrorCode = buffer.readVarLong();
    }

    /**
     * Writes tag 5 as a varint ahead of the two fields, while decodeBody reads only the two
     * fields.
     */
    @Override
    public void encodeBody(PacketBuffer buffer) {
        buffer.writeVarInt(5);
        buffer.writeVarLong(streamId);
        buffer.writeVarLong(appErrorCode);
    }

    @Override
    public String toString() {
        return "STOP_SENDING: (StreamId: " + streamId + ", AppErrorCode: " + appErrorCode + ")";
    }
}
