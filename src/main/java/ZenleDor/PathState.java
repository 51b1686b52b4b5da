package ZenleDor;

/**
 * A listing under a root path; ignored turns its entries off, finished ends it.
 */
class PathState {
	private final String root;
	public boolean ignored;
	boolean finished;

	PathState(String root) {
		this.root = root;
	}

	String getRoot() {
		return root;
	}

	boolean isFinished() {
		return finished;
	}
}
