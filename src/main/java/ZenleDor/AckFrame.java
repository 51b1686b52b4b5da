/*
 * Reads and writes the body of an ACK frame as a series of varints in one fixed order, and
 * toString prints the same fields. The tag field decides two things: which type byte encodeBody
 * writes, and whether the three ECN counts follow the ranges.
 */
package ZenleDor;

/**
 * ACK frame: type 0x02, or 0x03 with the ECN counts. ranges holds the Gap and ACK Range Length
 * of each further range, in wire order.
 */
class AckFrame extends TlvElement {
	public long largestAcknowledged;
	public long ackDelay;
	public long firstAckRange;
	public long[] ranges = new long[0];
	public long ect0;
	public long ect1;
	public long ecnCe;

	/**
	 * The tag starts as 2, so a frame read with decodeBody gets ECN counts only when tag was set
	 * to 3 first, since decodeBody reads no type itself.
	 */
	public AckFrame() {
		tag = 2;
	}

	@Override
	public void decodeBody(PacketBuffer buffer) {
		largestAcknowledged = buffer.readVarLong();
		ackDelay = buffer.readVarLong();
		long count = buffer.readVarLong();
		// Each range needs at least two varint bytes, so a count larger than the remaining bytes
		// cannot be valid; it is rejected before the array is sized from it.
		if (count > buffer.remaining())
			throw new ProtocolException("ACK range count too large: " + count);
		firstAckRange = buffer.readVarLong();
		// Each range takes two entries, the gap and then the length; a count of 2 gives 4 entries.
		ranges = new long[(int) count * 2];
		for (int i = 0; i < ranges.length; i++)
			ranges[i] = buffer.readVarLong();
		if (tag == 3) {
			ect0 = buffer.readVarLong();
			ect1 = buffer.readVarLong();
			ecnCe = buffer.readVarLong();
		}
	}

	@Override
	public void encodeBody(PacketBuffer buffer) {
		buffer.writeType(tag);
		buffer.writeVarLong(largestAcknowledged);
		buffer.writeVarLong(ackDelay);
		buffer.writeVarLong(ranges.length / 2);
		buffer.writeVarLong(firstAckRange);
		for (long r : ranges)
			buffer.writeVarLong(r);
		if (tag == 3) {
			buffer.writeVarLong(ect0);
			buffer.writeVarLong(ect1);
			buffer.writeVarLong(ecnCe);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("ACK: (Largest: " + largestAcknowledged + ", Delay: " + ackDelay + ", FirstRange: " + firstAckRange);
		for (int i = 0; i + 1 < ranges.length; i += 2)
			sb.append(", Gap: ").append(ranges[i]).append(", Range: ").append(ranges[i + 1]);
		if (tag == 3)
			sb.append(", ECT0: ").append(ect0).append(", ECT1: ").append(ect1).append(", ECN-CE: ").append(ecnCe);
		return sb.append(")").toString();
	}
}
