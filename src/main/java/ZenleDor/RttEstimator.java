package ZenleDor;

/**
 * Round-trip time estimate of RFC 9002 5, in milliseconds, and the probe timeout of 6.2.
 */
class RttEstimator {
	private long smoothedRtt = 333;
	private long rttVar = 333 / 2;
	private long minRtt;
	private long firstRttSampleTime;

	/** A round trip measured now, of which ackDelay the peer held the ACK back. */
	public void addSample(long latestRtt, long ackDelay) {
		if (firstRttSampleTime == 0) {
			firstRttSampleTime = System.currentTimeMillis();
			minRtt = smoothedRtt = latestRtt;
			rttVar = latestRtt / 2;
			return;
		}
		minRtt = Math.min(minRtt, latestRtt);
		long adjusted = latestRtt >= minRtt + ackDelay ? latestRtt - ackDelay : latestRtt;
		rttVar = (3 * rttVar + Math.abs(smoothedRtt - adjusted)) / 4;
		smoothedRtt = (7 * smoothedRtt + adjusted) / 8;
	}

	/** 0 until the first sample. */
	public long getFirstRttSampleTime() {
		return firstRttSampleTime;
	}

	public long getPtoDuration(long maxAckDelay) {
		return smoothedRtt + Math.max(4 * rttVar, 1) + maxAckDelay;
	}
}
