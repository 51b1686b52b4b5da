package ZenleDor;

class PacketBuffer2 extends PacketBuffer {
	public PacketBuffer2() {
	}

	public PacketBuffer2(byte[] bytes) {
		super(bytes);
	}
}
