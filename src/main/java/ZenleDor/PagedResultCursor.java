package ZenleDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
* Initiates the load of a page and polls for the page to finish. When done, asks
* for the next page and continues this way.
*/
class PagedResultCursor extends QueryCursor
{
	/**
	 * One slot per allowed thread. Its state moves 0 (never issued) to 1 (loading), then 2 once
	 * fetchRows has read it, and fetchPage sets it back to 1 when it issues the next page into it.
	 */
	class Slot implements ResponseCallback, StatusListener
	{
		private PagedResultCursor cursor;
		public int state;				// 0 = not started, 1 = loading, 2 = loaded
		public Extractor extractor;
		public ExtractorTask task;
		public List<RequestParams> rows;
		public String nextToken;
		public String pageToken;
		public int index;
		public long issuedAt;			// Issued
		public long completedAt;		// Completed
		
		public Slot(PagedResultCursor owner)
		{
			state = 0;
			extractor = null;
			task = null;
			rows = new ArrayList<RequestParams>();
			nextToken = null;
			pageToken = null;
			index = 0;
			issuedAt = 0;
			completedAt = 0;
			
			cursor = owner;
		}
		
		@Override
		public void onResponse(ResponseSource source, ResponseData data) throws MarketoException
		{
			cursor.onPageResponse(this, data);
		}

		@Override
		public void onStatus(int status)
		{
			// Only status 3 stamps completedAt; logPage reports completedAt minus issuedAt as the
			// page time in ms.
			if (status == 3) this.completedAt = System.currentTimeMillis();
		}
		
	}
	
	protected Object lock = new Object();
	protected int maxThreads;
	private Slot[] slots;
	private boolean closing, closed = false;
	/**
	* Counters that pick the slot to read from and the slot to fetch into.
	*/
	private AtomicInteger nextSlot, nextFetch;
	/**
	* Limits parallel traffic to the thread count. 
	*/
	private Semaphore permits = null;
	/**
	* Pagetoken of the last page issued so that we don't double issue.
	*/
	private String lastToken = null;
	/**
	* Maximum time in seconds to wait for a loaded slot to be refilled.
	*/
	private int timeoutSec;
	private Thread worker = null;

	public PagedResultCursor(QueryEngine aEngine, DriverConnection aConnection, AdoRequest aRequest, Hashtable aParameters, TableSchema aSchema, QueryDefinition aQuery, Object aOwner, int aMode) throws MarketoException
	{
		super(aEngine, aConnection, aRequest, aParameters, aSchema, aQuery, aOwner, aMode);
		
		nextSlot = new AtomicInteger(0);
		nextFetch = new AtomicInteger(0);

		if (ConnectionUtil.isSingleThreaded((ConnectionContext) aConnection))
		{
			maxThreads = 1;
		}
		else
		{
			maxThreads = aConnection.getIntProperty("MaxThreads", 5);
		}
		
		// Slots are picked by a counter modulo this length, e.g. counter 7 with 5 slots gives slot
		// 2.
		slots = new Slot[maxThreads];

		int pageTimeout = connection.getPageTimeout();
		
		// A page timeout of zero or less falls back to 30 seconds.
		if (pageTimeout > 0) { timeoutSec = pageTimeout; } else { timeoutSec = 30; }

		issuedTokens = new LinkedList<String>();
		// Fair semaphore with one permit per slot. A permit is taken when a page is issued and
		// given back when fetchRows reads that page.
		permits = new Semaphore(maxThreads, true);
		
		for (int l = 0; l < maxThreads; l++)
		{
			slots[l] = new Slot(this);
			slots[l].index = l;
		}
		
		if (worker == null)
		{
			worker = new PageFetcher();
			worker.setDaemon(true);
			worker.start();
		}
	}
	
	protected LinkedList<String> issuedTokens;
	
	/**
	 * Returns the rows of the current slot's page, issuing the first page if the slot
	 * has not been started yet.
	 */
	@Override
	protected List<RequestParams> fetchRows() throws Exception
	{
		// Reads the slot number without advancing it; only next() moves nextSlot forward.
		int feed = nextSlot.get();
		int slotno = feed % slots.length;
		Slot aslot = slots[slotno];
		
		synchronized (aslot)
		{
			if (aslot.state == 0)
			{
				// Not started; issue the first page.
				permits.acquire(1);
				
				aslot.nextToken = null;
				aslot.issuedAt = System.currentTimeMillis();
				Extractor extractor = engine.createExtractor(request, executionContext, session, parameters, aslot);
				aslot.task = new ExtractorTask(connection, extractor);
				aslot.task.start();
				aslot.extractor = extractor;
				aslot.state = 1;
			}
			else if (aslot.state == 2)
			{
				// Slot hasn't been refreshed since last request.
				long endat = System.currentTimeMillis() + (timeoutSec * 1000);
				
				while ((aslot.state == 2) && (System.currentTimeMillis() < endat))
				{
					ThreadUtils.waitOn(aslot, 20);
				}
				
				if (aslot.state == 2)
				{
					return null;
				}
			}
			
			List<RequestParams> result;
			
			try
			{
				aslot.rows = collectRows(aslot.task);
				
				result = aslot.rows;
				
				loadTokens();
			}
			catch (MarketoException ex)
			{
				// Only failures caused by KeyNotFoundException are swallowed, and only when
				// ThrowsKeyNotFound is off. They give an empty page and set lastError.
				if (!StringUtils.hasCause(ex, KeyNotFoundException.class) || connection.getBooleanProperty("ThrowsKeyNotFound", false)) throw ex;
			
				aslot.state = 2;
				lastError = ex;
			
				result = new ArrayList<RequestParams>();
			}
			finally
			{
				// Release the page token of this slot.
				if (!StringUtils.isEmpty(aslot.pageToken))
				{
					removeToken(aslot.pageToken);
				}

				// Runs on success and failure alike, so every issued page gives back exactly one
				// permit.
				aslot.state = 2;
				permits.release(1);
			}
			
			recordPage(aslot);
			// Cleared only after recordPage has counted and logged the rows.
			aslot.rows = null;
			
			return result;
		}				
	}
	
	@Override
	public String getNextPageToken() throws Exception
	{
		int feed = nextSlot.get();
		int slotno = feed % slots.length;
		return slots[slotno].nextToken;
	}
	
	/**
	 * Moves to the next slot and waits until it has a page loading. Returns false when
	 * no page tokens are queued or issued.
	 */
	@Override
	public boolean next() throws Exception
	{
		synchronized (lock)
		{
			// Returns false only when no token is waiting and none is still loading.
			if (pendingTokens.isEmpty() && issuedTokens.isEmpty())
			{
				return false;
			}
		}
		
		int feed = nextSlot.incrementAndGet();
		int slotno = feed % slots.length;
		Slot aslot = slots[slotno];

		// Wait until the slot has a page loading; none comes once the cursor is closing.
		while (aslot.state != 1)
		{
			if (closing) return false;
			synchronized (aslot)
			{
				ThreadUtils.waitOn(aslot, 20);
			}
		}

		current = null;		

		return true;
	}

	
	@Override
	public void close() throws Exception
	{
		if (closed) return;
		// Set before taking the lock, so queuePageToken, onPageResponse and the fetch thread stop
		// adding work at once.
		closing = true;

		synchronized (lock)
		{
			try
			{
				for (int l = 0; l < slots.length; l++)
				{
					// Only pages still loading are cancelled; errors from cancel are ignored so
					// the rest of close still runs.
					if (slots[l].state == 1)
					{
						try
						{
							slots[l].extractor.cancel();
						}
						catch (Exception ex) { }
					}
				}

				closeIterators();
				IteratorRegistry.release(connection, session.getId());
				super.close();
			}
			finally
			{
				// Set even if a close step throws, so a second close returns at once.
				closed = true;
			}
		}
	}
	
	/**
	 * Add to the queue of page tokens that the fetch thread issues to free slots.
	 */
	@Override
	public void queuePageToken(String token)
	{
		// Still closing; don't enqueue.
		if (closing) return;
		
		if (StringUtils.isEmpty(token)) return;
		// Only a repeat of the most recent token is dropped; older repeats still get queued.
		if (!StringUtils.isEmpty(lastToken) && lastToken.equals(token)) return;
		
		enqueueToken(token);
		lastToken = token;	// Avoid double issues.
	}
	
	private void closeIterators() throws MarketoException
	{
		List<String> openTokens = null;
		
		for (int l = 0; l < slots.length; l++)
		{
			// Tokens of pages still loading are passed to the close operation.
			if (slots[l].state == 1)
			{
				if (openTokens == null) openTokens = new ArrayList<String>();
				openTokens.add(slots[l].pageToken);
			}
		}
		
		Hashtable bodyParams = new Hashtable();
		if (openTokens != null) bodyParams.put("pagetoken", openTokens);
		ArrayList iteratorIds = IteratorRegistry.getIteratorIds(connection);
		if (iteratorIds != null) bodyParams.put("iteratorid", iteratorIds);
		
		OperationRequest closeRequest = new OperationRequest(null, session, null, 0, "sys_resultset_close.rsd", -1, CallType.CALL_OPERATION, bodyParams);
		OperationRouter router = engine.getOperationRouter();
		OperationHandler handler = router.lookup(closeRequest.getOperationName());
		
		// The close call runs only when a handler for this operation is found.
		if (handler != null)
		{
			AdoRequest closeCall = router.createRequest(closeRequest, null);
			closeCall.setAttribute("statestore", request.getAttribute("statestore"));

			router.execute(closeCall, handler);
		}
	}
	
	
	protected void enqueueToken(String pagetoken)
	{
		synchronized (lock)
		{
			pendingTokens.add(pagetoken);
			ThreadUtils.notifyAllOn(lock);
		}
	}		

	protected void enqueueTokens(String pagetoken[])
	{
		synchronized (lock)
		{
			for (String tok : pagetoken) { pendingTokens.add(tok); }
			ThreadUtils.notifyAllOn(lock);
		}
	}		
	
	/**
	 * Queue the page tokens kept in the state store.
	 */
	protected void loadTokens() throws MarketoException
	{
		if (request.getAttribute("statestore") != null)
		{
			TokenList tokenList = (TokenList) ((StateStore) request.getAttribute("statestore")).get("tokenlist");
			if (tokenList != null) { enqueueTokens(tokenList.getTokens()); }
		}
	}
	
	protected void onPageResponse(Slot aslot, ResponseData data) throws MarketoException
	{
		// With no paging or first page only, the next token is never queued, so the cursor ends
		// after the pages already issued.
		if (QueryFlags.isNoPaging(queryFlags) || QueryFlags.isFirstPageOnly(queryFlags))
		{
			return;
		}
		
		String nextpage = data.getValue("rows@next", false);

		if (StringUtils.isEmpty(nextpage)) return;

		// When we're closing, don't add to queue.
		if (closing) return;
		
		// Skip tokens that were already queued.
		if (!StringUtils.isEmpty(lastToken) && lastToken.equals(nextpage)) return;
		if (aslot.nextToken != null && aslot.nextToken.equals(nextpage)) return;

		aslot.nextToken = nextpage;
		lastToken = nextpage;
		enqueueToken(nextpage);
	}
	
	private void logError(Exception ex)
	{
		connection.logException(ex, 0);
	}
	
	class PageFetcher extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				while (true)
				{
					String token = null;

					synchronized (lock)
					{
						// Waits in 200 ms steps so that a close is noticed without a notify.
						while (!closing && pendingTokens.isEmpty())
						{
							ThreadUtils.waitOn(lock, 200);
						}
					}

					if (closing) break;

					token = pollToken();
					
					fetchPage(token);
				}
			}
			catch (Exception ex)
			{
				// Any failure stops the fetch thread for good and marks the cursor as closing.
				closing = true;
				logError(ex);
			}
		}
	}
	
	private void removeToken(String pagetoken)
	{
		synchronized (lock)
		{
			issuedTokens.remove(pagetoken);
		}
	}
	
	private String pollToken()
	{		
		String t = null;
		
		synchronized (lock)
		{
			if (pendingTokens.size() > 0)
			{
				t = pendingTokens.removeFirst();
				// The token moves from pending to issued under one lock, so next() never sees both
				// lists empty while a page is in flight.
				issuedTokens.add(t);
			}
		}
		
		return t;
	}
	
	/**
	* Take a slot and fetch the next page into it.
	*/
	private void fetchPage(String pagetoken) throws MarketoException
	{
		if (StringUtils.isEmpty(pagetoken)) return;
		
		try
		{
			// Only one fetch picks a slot at a time. nextFetch is incremented before use, so the
			// first fetched page goes to slot 1 % length; slot 0 holds the page issued by
			// fetchRows.
			synchronized (slots)
			{
				int feed = nextFetch.incrementAndGet();
				int slotno = feed % slots.length;
				Slot aslot = slots[slotno];
				
				// The permit is taken before waiting on the slot, which limits issued but unread
				// pages to maxThreads.
				permits.acquire(1);
				
				// Wait until the slot is no longer loading.
				while (aslot.state == 1)
				{
					synchronized (aslot)
					{
						ThreadUtils.waitOn(aslot, 20);
					}
				}
				
				synchronized (aslot)
				{
					lastFetchTime = System.currentTimeMillis();
				
					Hashtable bodyParams = copyParameters(parameters);
					bodyParams.put("rows@next", pagetoken);
				
					aslot.nextToken = null;
					aslot.pageToken = pagetoken;
					aslot.issuedAt = System.currentTimeMillis();
					Extractor extractor = engine.createExtractor(request, executionContext, session, bodyParams, aslot);
					aslot.task = new ExtractorTask(connection, extractor);
					aslot.task.start();
					aslot.extractor = extractor;
					aslot.state = 1;
				}
			}
		}
		catch (Exception ex)
		{
			logError(ex);
			throw new MarketoException("", ExceptionUtils.getMessage(ex), ex);
		}
	}
	
	private void recordPage(Slot aslot)
	{
		// When there is no next token and a limit is set, the page is logged but its rows are not
		// added to rowCount.
		if (StringUtils.isEmpty(aslot.nextToken) && (limit > 0))
		{
			logPage(connection, aslot);
		}
		else
		{
			rowCount += (aslot.rows == null ? 0 : aslot.rows.size());
			logPage(connection, aslot);
		}
	}

	private static void logPage(DriverConnection conn, Slot aslot)
	{
		int i = (aslot.rows == null ? 0 : aslot.rows.size());
		StringBuilder message = new StringBuilder();
		message.append(StringUtils.format("Page successful: {0} results ({1} ms)", new Object[] { Integer.valueOf(i), Long.valueOf(aslot.completedAt - aslot.issuedAt) }));
		
		if (aslot.nextToken != null)
		{
			message.append(" ").append(StringUtils.format("NextPage: [{0}]", new Object[] { StringUtils.shorten(aslot.nextToken) }));
		}
		
		conn.log(2, LogCategory.QUERY, message.toString());
	}
}
