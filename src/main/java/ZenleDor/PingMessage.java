package ZenleDor;

class PingMessage extends TlvElement
{
	public PingMessage()
	{
		// Tag 1 marks a ping, and its body is that one type byte.
		tag = 1;
	}
	
	@Override
	public void encodeBody(PacketBuffer p)
	{
		p.writeByte(1);
	}
	
	@Override
	public String toString()
	{
		return "PING:";
	}
}
