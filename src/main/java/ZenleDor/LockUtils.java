package ZenleDor;

/**
 * Wakes the threads that wait on a lock.
 */
public class LockUtils {
	public static void wakeAll(Object lock) {
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}
