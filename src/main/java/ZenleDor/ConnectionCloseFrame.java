package ZenleDor;

import java.nio.charset.StandardCharsets;

/**
 * CONNECTION_CLOSE frame: type 0x1c (a transport error, with the type of the frame that caused
 * it) or 0x1d (an application error).
 */
class ConnectionCloseFrame extends TlvElement {
	public long errorCode;
	public long frameType;
	public String reason = "";

	public ConnectionCloseFrame(int tag) {
		this.tag = tag;
	}

	@Override
	public void decodeBody(PacketBuffer buffer) {
		errorCode = buffer.readVarLong();
		if (tag == 28)
			frameType = buffer.readVarLong();
		reason = new String(buffer.readBytes((int) Math.min(buffer.readVarLong(), Integer.MAX_VALUE)), StandardCharsets.UTF_8);
	}

	@Override
	public void encodeBody(PacketBuffer buffer) {
		buffer.writeType(tag);
		buffer.writeVarLong(errorCode);
		if (tag == 28)
			buffer.writeVarLong(frameType);
		byte[] text = ByteUtils.toBytes(reason);
		buffer.writeVarLong(text.length);
		buffer.writeBytes(text);
	}

	@Override
	public String toString() {
		return "CONNECTION_CLOSE: (ErrorCode: " + errorCode + (tag == 28 ? ", FrameType: " + frameType : "") + ", Reason: " + reason + ")";
	}
}
