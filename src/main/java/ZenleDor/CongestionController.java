/*
 * Keeps a congestion window and a count of bytes in flight for one session, switching between slow
 * start, congestion avoidance and recovery. The sender reports each packet through onPacketSent,
 * then reports it again through onPacketsAcked, onPacketsLost or onPacketsDiscarded as it leaves
 * flight, and each of these subtracts the sizes of in-flight packets. Acks grow the window, losses
 * halve it through onCongestionEvent, and a contiguous run of lost packets spanning more than
 * three probe timeouts drops it to the minimum. getAvailableWindow is the room left and goes
 * negative after the window shrinks below what is already in flight.
 */
package ZenleDor;

import java.util.Vector;

class CongestionController

{

    /**
     * Window sizes are multiples of this: 10 of them (12000) at start, 2 (2400) at minimum, and
     * one more per full window acked in congestion avoidance.
     */
    private int maxDatagramSize = 1200;

    private long bytesInFlight = 0;
    private long congestionWindow = 0;
    /**
     * Zero until the first congestion event, so before then only packets with a send time of zero
     * or less count as in recovery.
     */
    private long recoveryStartTime = 0;
    /**
     * Starts at Long.MAX_VALUE so every ack grows the window in slow start until the first
     * congestion event sets a real threshold.
     */
    private long slowStartThreshold = Long.MAX_VALUE;
    /**
     * Acked bytes carried between growth steps in congestion avoidance; the remainder over a full
     * window is kept, not reset.
     */
    private long bytesAckedInAvoidance = 0;

    private QuicSession connection = null;
    private RttEstimator rttStats = null;
    private String state = "Slow Start";

    public CongestionController(QuicSession conn)

    {
	this.connection = conn;
	// The session must already supply its RTT estimator, because persistent congestion checks read
	// it later.
	this.rttStats = this.connection.getRttEstimator();
	this.congestionWindow = this.initialWindow();
    }

    public long getAvailableWindow()

    {
	return this.congestionWindow - this.bytesInFlight;
    }

    public void onPacketSent(int bytes)

    {
	// Logs only when nothing was in flight before this packet.
	if (this.bytesInFlight == 0)
	{
	    this.log("on congestion controller initialized");
	}
	this.bytesInFlight += bytes;
    }

    public void onPacketsAcked(Vector<SentPacket> pkts)

    {
	for (int i = 0; i < pkts.size(); i += 1)
	{
	    this.onPacketAcked(pkts.get(i));
	}
    }

    public void onPacketAcked(SentPacket pkt)

    {
	if (!pkt.inFlight)
	{
	    // - packets not counted as in flight are ignored
	    return;
	}
	this.bytesInFlight -= pkt.size;
	// Acked bytes have already left flight here; an application-limited session just does not grow
	// the window.
	if (this.connection.isAppLimited())
	{
	    return;
	}
	if (this.inRecovery(pkt.timeSent))
	{
	    // - packets sent before recovery started do not grow the window
	    return;
	}
	// - Slow Start
	if (this.congestionWindow < this.slowStartThreshold)
	{
	    this.state = "Slow Start";
	    this.congestionWindow += pkt.size;
	}
	// - Congestion Avoidance
	else
	{
	    this.state = "Congestion Avoidance";
	    this.bytesAckedInAvoidance += pkt.size;
	    // - grow by one datagram once a full window has been acknowledged
	    if (this.bytesAckedInAvoidance >= this.congestionWindow)
	    {
		// Example: with a 24000 window and 25200 acked bytes, 1200 is carried over and the window
		// becomes 25200.
		this.bytesAckedInAvoidance -= this.congestionWindow;
		this.congestionWindow += this.maxDatagramSize;
	    }
	}
	this.log("On packet acked");
    }

    public void onCongestionEvent(long packetTime)

    {
	// - a packet sent before the recovery start time does not start a new recovery
	if (this.inRecovery(packetTime))
	{
	    return;
	}
	this.state = "Recovery";
	// Packets sent at or before this clock reading now count as in recovery, so their later acks
	// and losses neither grow the window nor cut it again.
	this.recoveryStartTime = System.currentTimeMillis();
	// Example: a 30000 window gives threshold 15000 and window 15000; a 3000 window gives
	// threshold 1500 while the window stops at the 2400 minimum.
	this.slowStartThreshold = this.congestionWindow / 2;
	this.congestionWindow = Math.max(this.slowStartThreshold, this.minimumWindow());
	this.connection.notifyCongestion();
	this.log("on congestion event");
    }

    public void onPacketsLost(Vector<SentPacket> pkts)

    {
	// Only the latest send time among in-flight lost packets is passed on, so one batch causes at
	// most one congestion event, and none if no lost packet was in flight.
	long pktTime = 0;
	for (int i = 0; i < pkts.size(); i += 1)
	{
	    SentPacket pkt = pkts.get(i);
	    if (pkt.inFlight)
	    {
		this.bytesInFlight -= pkt.size;
		pktTime = Math.max(pktTime, pkt.timeSent);
	    }
	}
	if (pktTime != 0)
	{
	    this.onCongestionEvent(pktTime);
	}
	// - persistent congestion is only considered once an RTT sample exists
	if (this.rttStats.getFirstRttSampleTime() == 0)
	{
	    return;
	}
	// - only packets sent after the first RTT sample count
	Vector<SentPacket> inducingPackets = new Vector<SentPacket>();
	for (int i = 0; i < pkts.size(); i += 1)
	{
	    SentPacket pkt = pkts.get(i);
	    if (pkt.timeSent > this.rttStats.getFirstRttSampleTime())
	    {
		inducingPackets.add(pkt);
	    }
	}
	// Candidates can include packets that were not in flight. On persistent congestion the window
	// drops to the minimum and the recovery start is cleared so later acks grow it again, while
	// the threshold is kept.
	if (this.inPersistentCongestion(inducingPackets))
	{
	    this.congestionWindow = this.minimumWindow();
	    this.recoveryStartTime = 0;
	    this.state = "Slow Start";
	    this.log("on packet lost (Persistent congestion is detected)");
	}
    }

    public void onPacketsDiscarded(Vector<SentPacket> pkts)

    {
	for (int i = 0; i < pkts.size(); i += 1)
	{
	    SentPacket pkt = pkts.get(i);
	    if (pkt.inFlight)
	    {
		this.bytesInFlight -= pkt.size;
	    }
	}
    }

    private boolean inRecovery(long packetTime)

    {
	return packetTime <= this.recoveryStartTime;
    }

    /**
     * Walks back from the last candidate, requiring each earlier packet number to be exactly one
     * less, and sums the send-time gaps; false at the first gap in numbering, true once the span
     * passes the duration. Example: numbers 5, 6, 7 sent at 0, 400, 900 with duration 800 add 500
     * then 400, and 900 > 800 gives true.
     */
    private boolean inPersistentCongestion(Vector<SentPacket> candidates)

    {
	if (this.rttStats.getFirstRttSampleTime() == 0)
	{
	    return false;
	}
	if (candidates.size() < 2)
	{
	    // - can't decide criterion without at least two inputs
	    return false;
	}
	long duration = this.persistentCongestionDuration();
	SentPacket previous = candidates.get(candidates.size() - 1);
	long deltaTime = 0;
	// - scan in reverse
	for (int i = candidates.size() - 2; i >= 0; --i)
	{
	    SentPacket current = candidates.get(i);
	    if (previous.packetNumber != current.packetNumber + 1L)
	    {
		// - contiguity is broken
		return false;
	    }
	    deltaTime += (previous.timeSent - current.timeSent);
	    if (deltaTime > duration)
	    {
		return true;
	    }
	    else
	    {
		previous = current;
	    }
	}
	return false;
    }

    private int initialWindow()

    {
	return 10 * this.maxDatagramSize;
    }

    private int minimumWindow()

    {
	return 2 * this.maxDatagramSize;
    }

    private long persistentCongestionDuration()

    {
	// - three times the probe timeout
	return this.rttStats.getPtoDuration(this.connection.getPeerParameters().maxAckDelay) * 3L;
    }

    public void log(String message)

    {
	if (this.connection.isDebugEnabled())
	{
	    // - debug log
	    this.connection.debug("[CONGESTION CONTROL] " + message + ", " + this.toString());
	}
    }

    @Override
    public String toString()

    {
	// Appended to every debug line by log.
	return "State(" + this.state + "), "
		+ "BytesInFlight(" + this.bytesInFlight + "), "
		+ "CongestionWindow(" + this.congestionWindow + "), "
		+ "SlowStartThresh(" + this.slowStartThreshold + "), "
		+ "CongestionRecoveryStartTime(" + this.recoveryStartTime + ")";
    }

}
