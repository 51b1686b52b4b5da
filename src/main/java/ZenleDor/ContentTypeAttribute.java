/*
 * Encodes and decodes a structure made of an object identifier followed by an explicitly tagged
 * value. The identifier decides which decoder reads the value.
 */
package ZenleDor;

class ContentTypeAttribute extends FrameCodec
{

    public ContentTypeAttribute()
    {
        contentTypeId = new OidField();
        contentTypeValue = new ExplicitField(160);
        tagNumber = 48;
    }

    @Override
    public void encode(BufferWriter w)
        throws ProtocolException
    {
        // Both fields are written into a separate writer first, so the whole content can be
        // wrapped under tagNumber before it goes to w.
        BufferWriter content = new BufferWriter();
        contentTypeId.encode(content);
        contentTypeValue.encode(content);
        content.wrap(tagNumber);
        w.write(content.toByteArray());
    }

    @Override
    protected int decodeValue(byte data[], int offset)
    {
        // Decoding stops early and returns the current offset whenever a field is not valid.
        offset = contentTypeId.decode(data, offset);
        if(!contentTypeId.valid)
            return offset;
        // Only these two identifiers are accepted, and each has its own value decoder. Any other
        // identifier throws ProtocolException.
        if(contentTypeId.oid.equals("1.3.6.1.4.1.311.20.2.3"))
        {
            offset = contentTypeValue.decodeWith(data, offset, new PrincipalNameValue());
            if(!contentTypeValue.valid)
                return offset;
        } else
        if(contentTypeId.oid.equals("1.3.6.1.4.1.311.25.1"))
        {
            offset = contentTypeValue.decodeWith(data, offset, new PayloadLengthCodec());
            if(!contentTypeValue.valid)
                return offset;
        } else
            throw new ProtocolException(224, (new StringBuilder()).append("Unrecognized Content-Type object identifier ").append(contentTypeId.oid).toString());
        // Reached only after both fields decode as valid.
        return completeDecode(data, offset);
    }

    OidField contentTypeId;
    ExplicitField contentTypeValue;
}
