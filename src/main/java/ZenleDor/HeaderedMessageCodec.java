/*
 * Writes and reads a frame header made of a variable-length-integer prefix, a payload length and a
 * message type. writeTo builds that header in a scratch buffer and copies it to the writer.
 * decodeField reads the prefix and then the length, and hands the remaining bytes to
 * decodePayload.
 */
package ZenleDor;

class HeaderedMessageCodec extends FrameCodec
{
    VarIntCodec prefixCodec;
    PayloadLengthCodec lengthCodec;
    
    public HeaderedMessageCodec() {
        this.prefixCodec = new VarIntCodec();
        this.lengthCodec = new PayloadLengthCodec();
        this.messageType = 48;
    }
    
    @Override
    public void writeTo(final BufferWriter writer) throws ProtocolException {
        final BufferWriter msg = new BufferWriter();
        this.prefixCodec.write(msg);
        this.lengthCodec.write(msg);
        msg.writeType(this.messageType);
        writer.write(msg.toByteArray());
    }
    
    @Override
    protected int decodeField(final byte[] buf, final int offset) {
        // Each read returns the offset just past its field, so the offsets must be chained in this
        // order.
        final int pos = this.prefixCodec.read(buf, offset);
        final int payloadPos = this.lengthCodec.read(buf, pos);
        return this.decodePayload(buf, payloadPos);
    }
}
