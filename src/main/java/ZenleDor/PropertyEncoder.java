package ZenleDor;

/**
 * Writes an MQTT 5 property block: its length, then each property's identifier and value, both as
 * Variable Byte Integers.
 */
class PropertyEncoder {
	public static void encode(PacketBuffer out, PropertyList names, PropertyList values) {
		PacketBuffer block = new PacketBuffer();
		for (int i = 0; i < names.size(); i++) {
			if (!"SubscriptionIdentifier".equals(names.get(i)))
				throw new ProtocolException(202, "Unsupported property: " + names.get(i));
			writeVariableInt(block, 0x0B);
			writeVariableInt(block, (Integer) values.get(i));
		}
		writeVariableInt(out, block.length());
		out.writeBytes(block.toBytes());
	}

	/** Seven bits a byte, the lowest first; 0x80 marks that another byte follows. */
	private static void writeVariableInt(PacketBuffer out, int value) {
		do {
			out.writeByte(value > 127 ? value & 127 | 128 : value);
			value >>>= 7;
		} while (value > 0);
	}
}
