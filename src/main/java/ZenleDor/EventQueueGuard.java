package ZenleDor;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;

/**
 * Event queue that resets the shared queue state when it is popped or when
 * events are requested on the dispatch thread while nested.
 */
class EventQueueGuard extends EventQueue
{
	@Override
	protected void dispatchEvent(AWTEvent e)
	{
		super.dispatchEvent(e);
	}

	/**
	 * Pops this queue before pushing the new one.
	 */
	@Override
	public void push(EventQueue newEventQueue)
	{
		// This queue is popped first, which also clears EventQueueState.activeQueue.
		pop();

		Toolkit.getDefaultToolkit().getSystemEventQueue().push(newEventQueue);
	}

	@Override
	protected void pop()
	{
		super.pop();
		EventQueueState.activeQueue = null;
	}

	/**
	 * Clears the pending state when called on the dispatch thread while nested.
	 */
	@Override
	public AWTEvent getNextEvent() throws InterruptedException
	{
		// Cleared only for nested dispatch on the event dispatch thread. At depth 1 the pending
		// state is kept.
		if (EventQueueState.pendingDispatch != null && EventQueueState.nestingDepth > 1 && EventQueue.isDispatchThread())
		{
			EventQueueState.pendingDispatch = null;
		}

		return super.getNextEvent();
	}

}
