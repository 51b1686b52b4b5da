/*
 * Holds a header's type, version and destination and source addresses, and converts them to and
 * from a PacketBuffer. The wire layout is one type byte, a 32-bit version, then the destination
 * and then the source, each as a one-byte length followed by that many bytes. readFrom and writeTo
 * must keep this same field order. Missing addresses are represented by Constants.EMPTY rather
 * than null.
 */
package ZenleDor;

class RoutingHeader extends HeaderBase
{
    public byte[] getSource()
    {
        return source;
    }
    
    public byte[] getDestination()
    {
        return destination;
    }
    
    public void setVersion(long version)
    {
        this.version = version;
    }
    
    public void setSource(byte[] data)
    {
        source = data;
    }
    
    public void setDestination(byte[] data)
    {
        destination = data;
    }
    
    protected void readFrom(PacketBuffer buffer)
    {
        // Masking with 255 turns the signed byte into 0 to 255.
        type = buffer.readByte() & 255;
        // The mask keeps the 32-bit value unsigned in the long; for example, all bits set gives
        // 4294967295 rather than -1.
        version = buffer.readUInt32() & 0xffffffffL;
        int addressLength = buffer.readByte() & 255;
        // A zero length reads no bytes and uses the shared empty array.
        if (addressLength == 0)
        {
            destination = Constants.EMPTY;
        }
        else
        {
            destination = buffer.readBytes(addressLength);
        }
        addressLength = buffer.readByte() & 255;
        if (addressLength == 0)
        {
            source = Constants.EMPTY;
        }
        else
        {
            source = buffer.readBytes(addressLength);
        }
    }
    
    protected void writeTo(PacketBuffer buffer)
    {
        buffer.writeByte(type);
        buffer.writeUInt32(version);
        // Each address is written as its length in one byte and then the bytes, destination first,
        // matching readFrom.
        buffer.writeByte(destination.length);
        buffer.writeBytes(destination);
        buffer.writeByte(source.length);
        buffer.writeBytes(source);
    }
    
    protected void appendDescription(StringBuilder sb)
    {
        // The version is shown as 4-byte hex, and the addresses through HexFormatter, with the
        // source listed before the destination.
        sb.append("Ver(0x" + ByteUtils.toHexString(version, 4) + "), Src(" + HexFormatter.format(source) + "), Dest(" + HexFormatter.format(destination) + ")");
    }
    
    protected long version = 0L;
    protected byte destination[] = Constants.EMPTY;
    protected byte source[] = Constants.EMPTY;
}
