package ZenleDor;

/**
 * Streaming decoder: an incomplete escape at the end of one call is kept in pending and prefixed
 * to the next input. One instance must therefore serve one stream, in order.
 */
public class QuotedPrintableDecoder {
	byte[] pending = new byte[] { };
	
	public byte[] decodeQuotedPrintable(byte[] inBuffer, int offset, int count) {
		byte[] scratch = new byte[1];
		// Apply pending bytes from the last processing pass
		byte[] localbuf = new byte[pending.length + count];
		System.arraycopy(pending, 0, localbuf, 0, pending.length);
		System.arraycopy(inBuffer, offset, localbuf, pending.length, count);
		ByteAccumulator buffer = new ByteAccumulator();
		int i = 0;
		byte[] hexPair = new byte[2]; 
		while (i < localbuf.length) {
			// i only advances once a whole sequence was consumed, so incomplete ones stay pending
			int pos = i;
			byte in = localbuf[pos++];
			if (in == '=') {
				// Check next character
				if (pos >= localbuf.length) {
					break;
				}
				in = localbuf[pos++];
				// Check for line continuation
				if (in == '=') {
					// CR, LF and the following byte must all be present. Otherwise the whole
					// sequence waits in pending.
					if (pos+2 >= localbuf.length) {
						// Not enough bytes to decode, process what we have
						break;
					}
					if (localbuf[pos++] != '\r' || localbuf[pos++] != '\n') {
						throw new ProtocolException(1, "Protocol error.");
					}
					in = localbuf[pos++];
				}
				// Treat next two bytes as a hex-encoded octet				
				hexPair[0] = in;
				if (pos >= localbuf.length) {
					break;
				}
				hexPair[1] = localbuf[pos++];
				// "=" followed by CRLF is a soft line break and produces no output.
				if (hexPair[0] == '\r' && hexPair[1] == '\n') {
					i = pos;
					continue;
				} else if (!(hexPair[0] >= '0' && hexPair[0] <= '9' || 
							 hexPair[0] >= 'A' && hexPair[0] <= 'F' || 
							 hexPair[0] >= 'a' && hexPair[0] <= 'f') ||
						   !(hexPair[1] >= '0' && hexPair[1] <= '9' ||
							 hexPair[1] >= 'A' && hexPair[1] <= 'F' ||
							 hexPair[1] >= 'a' && hexPair[1] <= 'f')) {
					throw new ProtocolException(1, "Protocol error.");
				}
				// Subtracting 0x57, 0x37 or 0x30 maps 'a'-'f', 'A'-'F' and '0'-'9' to 0-15. For
				// example, "=3D" gives 3<<4 | 13 = 0x3D.
				byte leftNibble = (byte)(hexPair[0] - (hexPair[0] >= 'a' ? 0x57 : hexPair[0] >= 'A' ? 0x37 : 0x30));
				leftNibble = (byte)((leftNibble << 4) & 0xF0);
				byte rightNibble = (byte)(hexPair[1] - (hexPair[1] >= 'a' ? 0x57 : hexPair[1] >= 'A' ? 0x37 : 0x30));
				rightNibble = (byte)(rightNibble & 0x0F);
				scratch[0] = (byte)((leftNibble | rightNibble) & 0xFF);
				
				buffer.write(scratch, 0, 1);
			} else {
				buffer.writeByte(in);
			}
			i = pos;
		}
		// The unconsumed tail becomes pending. It is empty when all input was decoded.
		pending  = ByteUtils.slice(localbuf, i, localbuf.length - i);
		
		return buffer.toByteArray();
	}
}
