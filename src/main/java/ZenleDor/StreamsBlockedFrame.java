/*
 * A frame with tag 22 that carries one variable-length stream limit. Encoding writes the tag and
 * then the value, while decoding reads only the value.
 */
package ZenleDor;

class StreamsBlockedFrame extends TlvElement

{

    public long maxStreams;

    public StreamsBlockedFrame()

    {
	this.tag = 22;
    }

    @Override
    public void decodeBody(PacketBuffer ps)

    {
	this.maxStreams = ps.readVarInt();
    }

    @Override
    public void encodeBody(PacketBuffer ps)

    {
	ps.writeVarInt(this.tag);
	ps.writeVarInt(this.maxStreams);
    }

    @Override
    public String toString()

    {
	return "STREAMS_BLOCKED: (MaxStreams: " + this.maxStreams + ", "
		+ "Bidirectional: " + (this.tag == 22)
		+ ")";
    }

}
