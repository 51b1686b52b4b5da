/*
 * Hands page segments from a producer to a consumer. take supplies a writable segment, release
 * queues it as ready, and fetch returns ready segments in order. release blocks while the ready
 * count is at capacity, and cancel makes fetch return at once. init must run before take, release
 * or fetch, since it creates both lists.
 */
package ZenleDor;

import java.util.LinkedList;

public class SegmentPool implements PageQueue{
	
	private final Object freeLock = new Object();
	
	private final Object readyLock = new Object();

	private LinkedList freeItems;
	
	private LinkedList readyItems;
	
	private final int capacity;
	
	private final ActivityLog logger;
	
	private int segmentSize;
	
	private String[] names;
	
	private boolean closed = false;
	
	public SegmentPool(int capacity, ActivityLog logger) {
		// A zero or negative capacity falls back to 500 pages.
		this.capacity = (capacity > 0 ? capacity : 500);
		this.logger = logger;
	}
    
	public void init(int segmentSize, String[] names) throws OperationException {
		freeItems = new LinkedList();
		this.names = names;
		if(names.length > 0)
			this.segmentSize = segmentSize / names.length;
		else
			this.segmentSize = 0;
		readyItems = new LinkedList();
	}

	public void cancel() {
		closed = true;		
	}
	
	public WritableSegment take() throws OperationException {
		synchronized(freeLock) {
			if(freeItems.size() == 0) {
				return new SegmentBuffer(this, names, segmentSize);
			} else {
				WritableSegment segment = (WritableSegment)freeItems.poll();
				// Reused segments are reset before reuse; new ones get this pool, the names and
				// the per-name size.
				segment.reset();
				return segment;
			}
		}
	}	
	
	public void release(WritableSegment segment) throws OperationException {
		waitForDrain();
		synchronized(readyLock) {
			addReady(segment);
		}
		
	}

	@Override
	public Segment fetch(int timeout) throws OperationException {
		long endTime = System.currentTimeMillis() + timeout;
		while(true) {
			Segment segment = pollReady();
			// After cancel, the current poll result is returned, which is null when nothing is
			// ready.
			if(segment != null || closed)
				return segment;
			// A timeout of 0 polls once, and a negative timeout waits until a segment arrives or
			// cancel is called.
			if(timeout == 0)
				return null;
			if(timeout > 0 && System.currentTimeMillis() > endTime)
				return null;
			synchronized (readyLock) {
				waitQuietly(readyLock, 20);
			}
		}
	}

	@Override
	public void clear() throws OperationException {
		synchronized (freeLock) {
			if(freeItems != null)
				freeItems.clear();
		}
		synchronized (readyLock) {
			if(readyItems != null)
				readyItems.clear();
		}
	}
	
	private Segment pollReady()
	{
		synchronized (readyLock) {
			if(readyItems.size() == 0) {
				return null;
			} else {
				return (Segment)readyItems.poll();
			}
		}
	}
	
	private void addReady(WritableSegment segment)
	{
		readyItems.add(segment);
	}

	private void waitForDrain() {
		int count = 0;
		StringBuilder sb = new StringBuilder();
		while(true) {
			if(readyItems.size() < capacity) {
				if(count != 0) {
					sb.setLength(0);
					sb.append("[Download resume] ").
					   append(readyItems.size()).append("/").
					   append(capacity).append("(pages)");
					logger.log(sb.toString(), 5);
				}
				return;
			}
			synchronized (readyLock) {
				waitQuietly(readyLock, 20);
			}
			// Suspend is logged once after the first wait, and resume is logged only if a wait
			// happened, both at level 5; for example, "[Download suspend] 500/500(pages)".
			if(count == 0) {
				sb.setLength(0);
				sb.append("[Download suspend] ").
				   append(readyItems.size()).append("/").
				   append(capacity).append("(pages)");
				logger.log(sb.toString(), 5);
			}
			count = 1;
		}
	}
	
	private void waitQuietly(Object monitor, int timeoutMillis) {
		try {
			monitor.wait(timeoutMillis);
		} catch (InterruptedException e) {
			// ignore & continue
		}
	}

}
