package ZenleDor;

/**
 * Handshake-done frame; it carries only its type.
 */
class HandshakeDoneFrame extends TlvElement 
{
	public HandshakeDoneFrame()
	{
		tag = 30;
	}
	
	@Override
	public void encodeBody(PacketBuffer writer)
	{
		// The written type matches the tag, 30. The body holds nothing else.
		writer.writeType(30);
	}

	@Override
	public String toString()
	{
		return "HANDSHAKE_DONE: "; //no additional data
	}
}
