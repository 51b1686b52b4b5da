package ZenleDor;

/**
 * A worker that can be paused; its state is changed while holding lock, the owner it works for.
 */
abstract class WorkerBase {
	protected final Object lock;

	WorkerBase(Object owner) {
		lock = (owner == null) ? new Object() : owner;
	}

	public abstract void setPaused(boolean pause) throws CoreException;
}
