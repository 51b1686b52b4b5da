/*
 * Drives response handlers by hand inside an operation and checks the rows they emit: SOAP items
 * gathered into one row, feed elements matched to a query's columns or to inputs, and one row per
 * flush from a record sync. The rows helper wraps each test's callback as an AdoStatement and runs
 * it on a root RequestContext with the given inputs.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import org.junit.Test;

public class ResponseHandlersTest {
	interface Events {
		void send(RequestContext request) throws Exception;
	}

	/** The rows of an operation that sends the events, run with the inputs on root. */
	static ArrayList<ResponseContext> rows(RequestContext root, RequestParams inputs, Events events) {
		// Checked exceptions from the callback are wrapped in RuntimeException because this
		// execute declares none; the request is cast to RequestContext, the type the handlers are
		// given.
		return root.execute(new AdoStatement() {
			public void execute(AdoRequest request) {
				try {
					events.send((RequestContext) request);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, inputs);
	}

	@Test
	public void soapResponseGathersItemsIntoOneRowAndDropsPlainFields() {
		ArrayList<ResponseContext> rows = rows(new RequestContext(), null, request -> {
			SoapResponseHandler handler = new SoapResponseHandler();
			handler.startHandling(request);
			handler.handleValue(new ResultItem("Name", ""));
			handler.addText("Ad");
			// Appends only the 'a' at offset 1, so the text gathered after the item reads Ada; the
			// plain field is dropped from the row.
			handler.addCharacters("xa".toCharArray(), 1, 1);
			handler.handleValue(new ResultField("Plain", "x"));
			handler.finishHandling();
			handler.closeBuilder();
		});
		assertEquals(1, rows.size());
		assertEquals("Ada", rows.get(0).get("Name"));
		assertNull(rows.get(0).get("Plain"));
	}

	@Test
	public void feedImportWritesTheSelectedColumnsFromElementsElseInputs() {
		RequestContext root = new RequestContext();
		root.setProperty("query", QueryHolder.parse("SELECT Email, ListId FROM Leads"));
		ResponseContext inputs = new ResponseContext();
		inputs.put("ListId", "101");
		Events events = request -> {
			FeedImportHandler handler = new FeedImportHandler();
			handler.start(request);
			handler.handleData(new FeedElement("Id", "1"));
			handler.handleData(new FeedElement("Email", "a@b"));
			handler.handleData(new FeedNode("Dropped", "x"));
			handler.finish();
			handler.close();
		};
		ResponseContext row = rows(root, inputs, events).get(0);
		// With a query, columns follow its SELECT list: Email comes from an element and ListId
		// from the inputs, while Id and the FeedNode are dropped.
		assertEquals("[Email, ListId]", row.getNames().toString());
		assertEquals("a@b", row.get("Email"));
		assertEquals("101", row.get("ListId"));
		row = rows(new RequestContext(), inputs, events).get(0);
		// Without a query, the columns are the elements in arrival order, and the input ListId is
		// not added.
		assertEquals("[Id, Email]", row.getNames().toString());
	}

	@Test
	public void recordSyncEmitsOneRowPerFlushThroughTheHandlerOfInit() {
		RequestContext root = new RequestContext();
		root.setProperty("query", QueryHolder.parse("SELECT Email FROM Leads"));
		ArrayList<ResponseContext> rows = rows(root, null, request -> {
			RecordSyncOperation sync = new RecordSyncOperation(request);
			sync.init(request);
			// init must pick FeedHandler as the inner handler; each flush then emits the data
			// handled since the last flush as one row.
			assertEquals(FeedHandler.class, sync.innerHandler.getClass());
			sync.handleData(new FeedElement("Id", "1"));
			sync.flush();
			sync.handleData(new FeedElement("Id", "2"));
			sync.flush();
		});
		assertEquals(2, rows.size());
		assertEquals("1", rows.get(0).get("Id"));
		assertEquals("2", rows.get(1).get("Id"));
	}
}
