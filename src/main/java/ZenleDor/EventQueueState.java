package ZenleDor;

import java.awt.EventQueue;

/**
 * The state shared with EventQueueGuard: the queue in use, an event waiting for dispatch, and how
 * deep dispatch is nested.
 */
class EventQueueState {
	static EventQueue activeQueue;
	static Object pendingDispatch;
	static int nestingDepth;
}
