package ZenleDor;

/**
 * What a congestion controller needs of its connection: the RTT estimate, the peer's transport
 * parameters and a log. Nothing sends here, so a congestion notice has no sender to slow.
 */
class QuicSession {
	/** The peer's transport parameters the controller reads; max_ack_delay defaults to 25 ms. */
	static class PeerParameters {
		public long maxAckDelay = 25;
	}

	protected boolean appLimited;
	protected boolean debugEnabled;
	private final RttEstimator rttEstimator = new RttEstimator();
	private final PeerParameters peerParameters = new PeerParameters();

	public RttEstimator getRttEstimator() {
		return rttEstimator;
	}

	public PeerParameters getPeerParameters() {
		return peerParameters;
	}

	/** True while the sender has less to send than the window allows. */
	public boolean isAppLimited() {
		return appLimited;
	}

	/** Told when the window shrinks. */
	public void notifyCongestion() {
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public void debug(String message) {
		System.err.println(message);
	}
}
