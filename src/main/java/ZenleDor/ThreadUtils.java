package ZenleDor;

/**
 * Waiting on and waking the threads that use an object's monitor; the caller holds the monitor.
 */
public class ThreadUtils {
	/** Waits until notified or ms have passed; an interrupt ends the wait and stays set. */
	public static void waitOn(Object monitor, int ms) {
		try {
			monitor.wait(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void notifyAllOn(Object monitor) {
		monitor.notifyAll();
	}
}
