/*
 * Holds a stream frame: a stream id, an optional offset and length, a payload and a finished flag.
 * The tag is a base of 8 plus flag bits: 4 for offset present, 2 for length present and 1 for
 * finished. encodeBody writes the tag and then only the fields that are present. decodeBody relies
 * on the tag's bits to know which fields to read.
 */
package ZenleDor;

class StreamRecord extends TlvElement
{

    public StreamRecord()
    {
        tag = 8;
    }

    /**
     * A negative offset or length means absent and leaves its bit clear. Example: offset 0, length
     * 5 and finished give tag 8|4|2|1 = 15.
     */
    public StreamRecord(long streamId, long offset, int length, byte payload[], boolean finished)
    {
        this.streamId = streamId;
        tag = 8;
        if(offset >= 0L)
            tag |= 4;
        if(length >= 0)
            tag |= 2;
        if(finished)
            tag |= 1;
        this.offset = offset;
        this.length = length;
        data = payload;
    }

    public boolean hasOffset()
    {
        return (tag & 4) > 0;
    }

    public boolean hasLength()
    {
        return (tag & 2) > 0;
    }

    public boolean isFinished()
    {
        return (tag & 1) > 0;
    }

    public void setFinished(boolean finished)
    {
        if(finished)
            tag |= 1;
        else
            tag &= -2;
    }

    @Override
    public void decodeBody(PacketBuffer p)
    {
        streamId = p.readVarLong();
        // Absent fields become -1, so encodeBody skips them again.
        offset = hasOffset() ? p.readVarLong() : -1L;
        length = hasLength() ? (int)p.readVarLong() : -1;
        // Length -1 takes all remaining bytes.
        if(length >= 0)
            data = p.readBytes(length);
        else
            data = p.readRemaining();
    }

    @Override
    public void encodeBody(PacketBuffer p)
    {
        p.writeByte(tag);
        p.writeVarLong(streamId);
        if(offset >= 0L)
            p.writeVarLong(offset);
        if(length >= 0)
            p.writeVarLong(length);
        p.writeBytes(data);
    }

    @Override
    public String toString()
    {
        // The length shown is the payload's size, not the length field.
        return (new StringBuilder()).append("STREAM: (StreamID: ").append(streamId).append(offset < 0L ? "" : (new StringBuilder()).append(", Offset: ").append(offset).toString()).append(", Length: ").append(data.length).append(isFinished() ? ", Finished" : "").append(")").toString();
    }

    public long streamId;
    public long offset;
    public int length;
    public byte data[];
}
