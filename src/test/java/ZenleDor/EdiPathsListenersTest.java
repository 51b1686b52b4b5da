/*
 * Unit tests drive several small parsers and listeners by hand and compare what they produce with
 * fixed expectations. EDI parse states are built tag by tag through child, value and finish, and
 * each test checks the path text collected in the root's result. A path parser is stepped through
 * its parts. Listener wrappers, a path event handler, a tracking listener and a statistics
 * reporter report into a Recorder whose call log is compared as one list. The remaining tests
 * check a break tag, query row limits, a tag-filtered row lookup and two primitive lists.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import org.junit.Test;

public class EdiPathsListenersTest {
	/** A session that records what it is given. */
	static class Recorder implements SessionContext {
		/**
		 * Each call is flattened into one comma-joined string in call order, so a test can compare
		 * the whole sequence with a single list equality; reportFetch reads entry.id, so it needs
		 * a non-null entry.
		 */
		final List<String> calls = new ArrayList<>();

		public void addEntry(String path, boolean isDir, long size, String modified, String extra) {
			calls.add(path + "," + isDir + "," + size + "," + modified + "," + extra);
		}

		public void reportFetch(String table, boolean reload, long count, CacheEntry entry, String note) {
			calls.add(table + "," + reload + "," + count + "," + entry.id + "," + note);
		}
	}

	/** A start tag with its text and end tag. */
	static void leaf(EdiParseState parent, String tag, String text) {
		// The child is opened, given its text and then finished, in the order a parser would
		// deliver a start tag, character data and end tag.
		EdiParseState node = parent.child(tag);
		node.value = text;
		node.finish();
	}

	@Test
	public void ediStateBuildsSegmentPathsAndDelimiters() {
		EdiParseState root = new EdiParseState();
		// The root is passed to its own init, and every expected path below is read from
		// root.result after the nested states finish.
		root.init(root, new EdiTags());
		EdiParseState interchange = root.child("Interchange");
		EdiParseState isa = interchange.child("ISA");
		leaf(isa, "Key", "ISA");
		EdiParseState element = isa.child("ISA01");
		// Two Value children under one element appear joined by ~ in the expected text, and the
		// element is marked repeated.
		leaf(element, "Value", "00");
		leaf(element, "Value", "01");
		element.finish();
		isa.finish();
		interchange.finish();
		// The Key leaf supplies the segment name ISA after the /Interchange prefix, and parts
		// keeps that prefix and the segment as separate entries.
		assertEquals("/Interchange/ISA[ISA01=00~01]", root.result.toString());
		assertEquals(Arrays.asList("/Interchange", "ISA"), root.result.parts);
		assertTrue(root.result.elements.get(0).repeated);

		root = new EdiParseState();
		root.init(root, new EdiTags());
		interchange = root.child("Interchange");
		EdiParseState meta = interchange.child("Meta");
		leaf(meta, "UNA", ":+.? '");
		// The six delimiter fields are rebuilt in the order component, data, decimal, release,
		// repetition, terminator, and must give back the UNA text exactly.
		EdiDelimiters d = meta.interchangeInfo;
		assertEquals(":+.? '", "" + d.componentSeparator + d.dataSeparator + d.decimalMark + d.releaseCharacter
				+ d.repetitionSeparator + d.segmentTerminator);
		meta.finish();
		isa = interchange.child("UNB");
		element = isa.child("UNB01");
		// An element child with an empty tag acts as a repetition; its Name S001 does not show in
		// the expected path, and with no Key leaf here no segment name follows /Interchange.
		EdiParseState repetition = element.child("");
		leaf(repetition, "Name", "S001");
		leaf(repetition, "Value", "UNOA");
		repetition.finish();
		element.finish();
		isa.finish();
		interchange.finish();
		assertEquals("/Interchange[UNB01=UNOA]", root.result.toString());
	}

	@Test
	public void pathParserSplitsParts() {
		PathParser parser = new PathParser();
		// The input mixes a plain name, a quoted bracket key that holds a dot, an index and a
		// double dot; the quoted key comes back bare while the index keeps its brackets.
		parser.setPath("a.b['c.d'][0]..e");
		List<String> parts = new ArrayList<>();
		while (parser.hasNext())
			parts.add(parser.nextPart());
		assertEquals(Arrays.asList("a", "b", "c.d", "[0]", "..", "e"), parts);
		// Once the parts are used up, nextPart returns null instead of throwing.
		assertNull(parser.nextPart());
		// A leading $ or dot-joined names count as a path expression, while a leading slash, a
		// slash after a dot or an empty string do not.
		assertTrue(PathParser.isPathExpression("$.x"));
		assertFalse(PathParser.isPathExpression("/a.b"));
		assertTrue(PathParser.isPathExpression("a.b"));
		assertFalse(PathParser.isPathExpression("a./b"));
		assertTrue(PathParser.isPathExpression("x['y']"));
		assertFalse(PathParser.isPathExpression(""));
	}

	@Test
	public void forwardersReachOnlyTheirKindOfTarget() {
		List<String> heard = new ArrayList<>();
		ErrorListener errors = (code, message) -> heard.add("error " + code + " " + message);
		StatusListener status = code -> heard.add("status " + code);
		// Only two of the four calls reach a listener: the wrapper passes onMessage to an
		// ErrorListener and the forwarder passes the code to a StatusListener, while the
		// mismatched pairs add nothing.
		new ErrorListenerWrapper(errors, this).onMessage(5, "x");
		new ErrorListenerWrapper(status, this).notifyError(5, "y");
		new ListenerForwarder(status, this).onMessage(5, "x");
		new ListenerForwarder(errors, this).onMessage(5, "y");
		assertEquals(Arrays.asList("error 5 x", "status 5"), heard);
	}

	@Test
	public void pathEventHandlerTrimsTheRoot() {
		Recorder sink = new Recorder();
		PathEventHandler handler = new PathEventHandler(sink);
		// With root /a, entries under it are recorded with that prefix and any trailing slash
		// removed, so /a/b/ becomes /b.
		PathState state = new PathState("/a");
		handler.setState(state);
		// The recorded fields are the trimmed path, the directory flag, the size 12 and the group
		// argument staff.
		handler.onFileEntry("/a/b/", "b", 1, "20240101", 12, "", "rwx", "staff", "me", false, true, 1);
		// /x/y lies outside the root and /a/ is the root itself, so neither is recorded.
		handler.onFileEntry("/x/y", "y", 0, "20240101", 3, "", "rw", "staff", "me", false, true, 1);
		handler.onFileEntry("/a/", "a", 1, "20240101", 0, "", "rwx", "staff", "me", false, true, 1);
		// A directory path is recorded as /c with size 0 and empty text fields.
		handler.onDirectoryPath("/a/c/");
		// Once the state is ignored, neither the following file entry nor the directory is
		// recorded.
		state.ignored = true;
		handler.onFileEntry("/a/d", "d", 0, "20240101", 3, "", "rw", "staff", "me", false, true, 1);
		handler.onDirectoryPath("/a/e/");
		assertEquals(Arrays.asList("/b,true,12,staff,", "/c,true,0,,"), sink.calls);
	}

	@Test
	public void trackingListenerReportsFilesUnderTheBase() {
		Recorder callback = new Recorder();
		TrackingListener listener = new TrackingListener(callback);
		TransferTask task = new TransferTask("/base");
		listener.setTracker(task);
		// A folder under /base is recorded trimmed to /b with the directory flag set; the long
		// after the owner is epoch milliseconds printed as an ISO instant, so 0 and 86400000 give
		// 1970-01-01T00:00:00Z and 1970-01-02T00:00:00Z.
		listener.onFileAdded("b", "/base/b/", "/base", 4, "me", 0L, 0L, "folder", "");
		listener.onFileAdded("f.txt", "/base/f.txt", "/base", 7, "me", 86400000L, 0L, "file", "");
		// A file under /other is outside the task's base and is dropped.
		listener.onFileAdded("o", "/other/o", "/other", 1, "me", 0L, 0L, "file", "");
		// A skipped file keeps its full path and is recorded with the flag true and size 0.
		listener.onFileSkipped("s", "/base/s", "/base", 3);
		// After the task is cancelled, neither an added nor a skipped file is recorded.
		task.cancelled = true;
		listener.onFileAdded("g", "/base/g", "/base", 1, "me", 0L, 0L, "file", "");
		listener.onFileSkipped("t", "/base/t", "/base", 3);
		assertEquals(Arrays.asList("/b,true,4,1970-01-01T00:00:00Z,", "/f.txt,false,7,1970-01-02T00:00:00Z,", "/base/s,true,0,,"),
				callback.calls);
	}

	@Test
	public void statisticsReporterReportsTheFetchWithItsEntry() throws Exception {
		EntryCache cache = new EntryCache();
		QueryDefinition query = new QueryDefinition(QueryParser.parse("SELECT Id FROM Leads").getQuery());
		// Seven entries give ids 1 through 7, so an entry with id 7 exists for the reporter to
		// attach; in the expected line, 3 matches the sixth argument passed below.
		for (int i = 0; i < 7; i++)
			cache.createEntry(java.sql.Types.VARCHAR, "", query);
		Recorder listener = new Recorder();
		StatisticsReporter reporter = new StatisticsReporter(listener);
		reporter.setCacheStats(new CacheStats(cache));
		reporter.onRecordFetched("Leads", "s", 1, 7, 10, 3, "Id", "1", "=", 0);
		assertEquals(Arrays.asList("Leads,true,3,7,"), listener.calls);
	}

	@Test
	public void breakTagRefusesAttributesAndBreaks() {
		HashMap<String, String> attributes = new HashMap<>();
		attributes.put("a", "1");
		try {
			// Any attribute makes the constructor throw a TagException whose message names the
			// element.
			new BreakTag(new ElementNode("break", attributes, 0));
			fail();
		} catch (TagException e) {
			assertEquals("break should not have any attributes.", e.getMessage());
		}
		// The third ElementNode argument is a position; process stores it in the context and
		// throws BreakException, leaving the outer processor pushed earlier on the stack.
		BreakTag tag = new BreakTag(new ElementNode("rsb:break", new HashMap<>(), 12));
		assertEquals("rsb:break", tag.getElementName());
		TagContext context = new TagContext();
		TagProcessor outer = c -> {
		};
		context.push(outer);
		try {
			tag.process(context);
			fail();
		} catch (BreakException e) {
			assertEquals(12, context.position);
			assertEquals(Arrays.asList(outer), context.processors);
		}
	}

	@Test
	public void queryConfigKeepsRowsBelowItsLimit() {
		assertEquals(150000, QueryConfig.DEFAULT.getMaxRows());
		assertEquals(Arrays.asList(JoinType.INNER, JoinType.RIGHT), QueryConfig.DEFAULT.getJoinTypes());
		QueryConfig config = new DefaultQueryConfig();
		// After 10, neither 0 nor 150000 (the DEFAULT maximum) replaces the limit, so it stays at
		// 10.
		config.setMaxRows(10);
		config.setMaxRows(0);
		config.setMaxRows(150000);
		assertEquals(10, config.getMaxRows());
	}

	@Test
	public void tagFilteredSourceFindsRowsByNameOrLiteral() throws Exception {
		RowTable status = new RowTable();
		status.add(new TableRow("open", "1"));
		status.add(new TableRow("closed", "2"));
		Hashtable<String, RowTable> tags = new Hashtable<>();
		tags.put("status", status);
		// The source looks at column Status, and the status table is registered under the
		// lower-case tag name.
		TagFilteredSource source = new TagFilteredSource(null, null, new ColumnKey(null, null, "Status", null), tags);
		// A bare name matches a row by its first field, a Status value matches by the second
		// field, an unknown value or a different column gives null, and a Status value given as
		// text matches by name.
		assertSame(status.get(0), source.getRow(new ColumnValue("open", null)));
		assertSame(status.get(1), source.getRow(new ColumnValue("Status", new FieldValue(ValueType.STRING, "2"))));
		assertNull(source.getRow(new ColumnValue("Status", new FieldValue(ValueType.STRING, "3"))));
		assertSame(status.get(1), source.getRow(new ColumnValue("Status", "closed", null)));
		assertNull(source.getRow(new ColumnValue("Type", "open", null)));
	}

	@Test
	public void intAndLongListsReadTheirItems() {
		IntList ints = new IntList();
		ints.add(3);
		ints.add(5);
		// containsValue searches the stored values, so 5 is found and 4 is not.
		assertTrue(ints.containsValue(5));
		assertFalse(ints.containsValue(4));
		LongValueList longs = new LongValueList();
		longs.add(7L);
		assertEquals(7L, longs.getLong(0));
	}
}
