package ZenleDor;

/**
 * PATH_RESPONSE frame (type 0x1b): the 8 bytes of the PATH_CHALLENGE it answers.
 */
class PathResponseFrame extends PathChallengeFrame {
	public PathResponseFrame() {
		tag = 27;
	}

	@Override
	public String toString() {
		return "PATH_RESPONSE: (Data: " + ByteUtils.toHex(data) + ")";
	}
}
