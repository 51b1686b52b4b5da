package ZenleDor;

/**
 * A packet as the congestion controller sees it; timeSent is in System.currentTimeMillis ms.
 */
class SentPacket {
	public long packetNumber;
	public int size;
	public long timeSent;
	public boolean inFlight;
}
