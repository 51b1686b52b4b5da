package ZenleDor;

class PingMessage extends TlvElement
{
	public PingMessage()
	{
		// Tag 1 marks a ping, and its body is a single int 1.
		tag = 1;
	}
	
	@Override
	public void encodeBody(PacketBuffer p)
	{
		p.writeInt(1);
	}
	
	@Override
	public String toString()
	{
		return "PING:";
	}
}
