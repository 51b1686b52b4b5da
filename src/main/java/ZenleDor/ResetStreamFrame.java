/*
 * Holds the stream ID, application error code and final size of a frame of type 0x04, and converts
 * them to and from variable-length integers.
 */
package ZenleDor;

/*
    RESET_STREAM {
      Type (i) = 0x04,
      Stream ID (i),
      Application Error Code (i),
      Final Size (i),
    }
*/

class ResetStreamFrame extends TlvElement
{
    public long streamId;
    public long appErrorCode;
    public long finalSize;

    public ResetStreamFrame()
    {
        tag = 0x04;
    }

    public ResetStreamFrame(long streamId, long appErrorCode, long finalSize)
    {
        tag = 0x04;
        this.streamId = streamId;
        this.appErrorCode = appErrorCode;
        this.finalSize = finalSize;
    }

    @Override
    public void decodeBody(PacketBuffer buffer)
    {
        // Reading starts at the stream ID, so the buffer must already be positioned past the 0x04
        // type.
        streamId = buffer.readVarInt();
        appErrorCode = buffer.readVarInt();
        finalSize = buffer.readVarInt();
    }

    @Override
    public void encodeBody(PacketBuffer buffer)
    {
        // The type byte is written here, ahead of the three fields in layout order.
        buffer.writeByte(0x04);
        buffer.writeVarInt(streamId);
        buffer.writeVarInt(appErrorCode);
        buffer.writeVarInt(finalSize);
    }

    @Override
    public String toString()
    {
        return "RESET_STREAM: (" +
            "StreamId: " + streamId +
            ", AppErrorCode: " + appErrorCode +
            ", FinalSize: " + finalSize +  ")";
    }
}
