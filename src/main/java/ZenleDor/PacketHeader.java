/*
 * Holds the fields of one packet header and fills them from a buffer in a fixed order. The order
 * is length, count, one name, count string values, an extra count for types other than 1, flags,
 * mode, limit, a data block whose length precedes it, and an optional checksum.
 */
package ZenleDor;

class PacketHeader {

	
	
	/**
	 * Fields
	 */
	
	public int length;
	public int count;
	public int extraCount;
	public int flags;
	public int mode;
	public int checksum;
	public int limit;
	
	public NameList names;
	public ValueList values;
	public ByteSink data;
	
	
	
	
	/**
	 * Constructors
	 */
	
	
	public PacketHeader() {
		this.names = new NameList();
		this.values = new ValueList();
		this.data = new ByteSink();
		this.length = 0;
		this.count = 0;
		this.extraCount = 0;
		this.flags = 0;
		this.mode = 0;
		this.checksum = 0;
		this.limit = 0;
	}

	
	
	
	/**
	 * Public Methods
	 */
	
	
	public void parse(int type, PacketBuffer buffer) {
		this.length = buffer.readInt();
		// Marks where the counted length begins, just after the length field itself.
		int start = buffer.position();
		this.count = buffer.readShort();
		// Only one name is read; count governs the number of values.
		this.names.add(buffer.readBytes(buffer.readShort()));
		for (int i = 0; i < this.count; ++i) {
			this.values.add(ByteUtils.decodeString(buffer.readBytes(buffer.readShort())));
		}
		if (type != 1) {
			this.extraCount = buffer.readInt();
		}
		this.flags = buffer.readInt();
		this.mode = buffer.readByte();
		this.limit = buffer.readShort();
		short dataLength = buffer.readShort();
		this.data.set(buffer.readBytes(dataLength), dataLength);
		// The checksum is read only when at least 4 bytes of the stated length remain; example:
		// length 40 with 36 bytes used since start leaves 40 - 36 = 4, so it is read.
		if (this.length - buffer.position() + start >= 4) {
			this.checksum = buffer.readInt();
		}
	}
	
	
	
	
}
