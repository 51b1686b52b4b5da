/*
 * Tests cover the log writer, its batch worker, driver logging set by connection string, and
 * several buffers and caches. LogWriter hands messages to a worker that writes to a file or the
 * console; before reading files the tests call flush on every writer and then waitForWorker on
 * each. System.out is captured for the console writer and restored in a finally block. Other tests
 * check LRU eviction, a byte queue, a segment buffer fed out of order, a segment pool that blocks
 * a release until a fetch, an entry cache, a flow-control window, JDK detection, an event queue
 * guard and a control panel window.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogAndBuffersTest extends StandInBase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Matches a timestamp such as 2024-01-01T12:00:00.000+0100: date, T, time with milliseconds
	 * and a four-digit zone offset.
	 */
	static final String TIME = "\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}";

	static List<String> lines(File f) throws Exception {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void logWriterWritesEachTypeItsWay() throws Exception {
		File delimited = tmp.newFile("d.log"), formatted = tmp.newFile("f.log"), rolling = tmp.newFile("r.log");
		File quiet = new File(tmp.getRoot(), "q.log");
		LogWriter d = new LogWriter("d", delimited.getPath(), 2);
		// The message starts with a newline and tab, which are written ahead of the stamp, so the
		// file opens with an empty line and the next line starts with a tab before timestamp,
		// level and text.
		d.log(2, "\n\thello");
		// The placeholders {0} and {1} are filled from the array, giving a x b y.
		d.logWithArgs(3, "a {0} b {1}", new String[] { "x", "y" }, true);
		LogWriter q = new LogWriter("q", quiet.getPath(), 3);
		List<String> heard = Collections.synchronizedList(new ArrayList<>());
		// At verbosity 3 the level 1 message goes to the listener as level:message, and the
		// expected result is that q.log is never created.
		q.setListener((message, level) -> heard.add(level + ":" + message));
		q.log(1, "one");
		LogWriter f = new LogWriter("f", formatted.getPath(), 5);
		// The formatter receives the level and the already stamped line, so the file holds L5
		// followed by timestamp, level and text.
		f.setFormatter((level, message) -> "L" + level + " " + message);
		f.log(5, "x");
		LogWriter r = new LogWriter("r", rolling.getPath(), 1);
		// With a 100-byte threshold the file rolls: the first two messages are expected in r.log.1
		// and the third in r.log.
		r.setThreshold(100);
		for (int i = 0; i < 3; i++)
			r.log(1, "message number " + i + " that is long enough to need some room");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// The path console sends output to System.out, and the expected output is just the
			// text and a line separator, with no timestamp or level.
			LogWriter c = new LogWriter("c", "console", 4);
			c.log(4, "to the console");
			// All writers are flushed before any is waited on, and each worker is then awaited so
			// the files are complete before they are read.
			for (LogWriter w : Arrays.asList(d, f, r, c))
				w.flush();
			for (LogWriter w : Arrays.asList(d, f, r, c))
				w.waitForWorker();
		} finally {
			System.setOut(out);
		}
		List<String> written = lines(delimited);
		assertEquals("", written.get(0));
		assertTrue(written.get(1), written.get(1).matches("\t" + TIME + "\t2\thello"));
		assertTrue(written.get(2), written.get(2).matches(TIME + "\t3\ta x b y"));
		assertEquals(Arrays.asList("1:one"), heard);
		assertFalse(quiet.exists());
		assertTrue(lines(formatted).get(0).matches("L5 " + TIME + "\t5\tx"));
		assertEquals("to the console" + System.lineSeparator(), printed.toString("UTF-8"));
		List<String> first = lines(new File(rolling.getPath() + ".1")), rest = lines(rolling);
		assertEquals(2, first.size());
		assertTrue(first.get(0).endsWith("message number 0 that is long enough to need some room"));
		assertEquals(1, rest.size());
		assertTrue(rest.get(0).endsWith("message number 2 that is long enough to need some room"));
	}

	@Test
	public void aRecordTheWorkerCannotWriteStopsItAloudAndKeepsTheRest() throws Exception {
		java.util.Vector<IndexedName> queue = new java.util.Vector<>(Arrays.asList(new IndexedName(1, "bad"), new IndexedName(1, "good")));
		AbstractBatchWorker worker = new FormattedLogWorker(null, tmp.newFile().getPath(), queue, (level, message) -> {
			if (message.equals("bad"))
				throw new IllegalArgumentException(message);
			return message;
		});
		try {
			// The formatter throws for bad; run ends with an IllegalStateException whose cause is
			// that error, and good is expected to stay at the head of the queue.
			worker.run();
			fail();
		} catch (IllegalStateException e) {
			assertEquals("bad", e.getCause().getMessage());
		}
		assertEquals("good", queue.get(0).getName());
	}

	@Test
	public void logfileGetsTheDriversMessagesAtItsVerbosity() throws Exception {
		File log = new File(tmp.getRoot(), "driver.log");
		// At verbosity 4 the query's CreatedAt filter is logged as a GENERAL line with a
		// CreatedDate at UTC offset; at verbosity 3 the same query leaves no log file.
		ConnectionContext c = connect("Logfile=" + log.getPath() + ";Verbosity=4");
		c.query("SELECT Id FROM Leads WHERE CreatedAt >= '2024-01-01'", null);
		c.flushLog();
		assertTrue(lines(log).toString(), lines(log).stream().anyMatch(l -> l
				.matches(TIME + "\t4\t\\[GENERAL\\] Leads\\.ActivityNewLead: CreatedDate: 2024-01-01T00:00:00\\+00:00")));
		File quiet = new File(tmp.getRoot(), "quiet.log");
		c = connect("Logfile=" + quiet.getPath() + ";Verbosity=3");
		c.query("SELECT Id FROM Leads WHERE CreatedAt >= '2024-01-01'", null);
		c.flushLog();
		assertFalse(quiet.exists());
	}

	@Test
	public void lruCacheEvictsTheLeastRecentlyUsed() throws Exception {
		LruCache<String, Integer> cache = new LruCache<>(2);
		cache.put("a", 1);
		cache.put("b", 2);
		// getAndTouch marks a as recently used, so adding c to the two-entry cache evicts b
		// instead.
		assertEquals(Integer.valueOf(1), cache.getAndTouch("a"));
		cache.put("c", 3);
		assertFalse(cache.containsKey("b"));
		Integer[] got = new Integer[1];
		// tryGet puts the value in the first slot of the array and returns whether the key was
		// found; a zero-length array is refused, and getAndTouch on a missing key throws.
		assertTrue(cache.tryGet("a", got));
		assertEquals(Integer.valueOf(1), got[0]);
		assertFalse(cache.tryGet("b", got));
		try {
			cache.getAndTouch("b");
			fail();
		} catch (OperationException e) {
			assertEquals("Invalid key.", e.getMessage());
		}
		try {
			cache.tryGet("a", new Integer[0]);
			fail();
		} catch (OperationException e) {
			assertEquals("No space to return value.", e.getMessage());
		}
	}

	@Test
	public void byteQueueReadsInOrder() {
		ByteQueue queue = new ByteQueue();
		byte[] text = "hello world".getBytes(StandardCharsets.US_ASCII);
		queue.write(text, 0, text.length);
		// readBytes returns at most the count asked for, so asking 10 with 3 left gives rld; the
		// earlier hello array is checked again at the end and must be unchanged by later reads.
		byte[] hello = queue.readBytes(5);
		assertEquals("hello", new String(hello, StandardCharsets.US_ASCII));
		assertEquals(" wo", new String(queue.readBytes(3), StandardCharsets.US_ASCII));
		assertEquals(3, queue.size());
		assertEquals("rld", new String(queue.readBytes(10), StandardCharsets.US_ASCII));
		assertEquals(0, queue.size());
		assertEquals("hello", new String(hello, StandardCharsets.US_ASCII));
	}

	static byte[] b(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void segmentBufferJoinsSegmentsOutOfOrder() {
		SegmentBuffer buffer = new SegmentBuffer();
		// addSegment returns 1 while a gap remains before the segment and 0 once data is
		// contiguous from the current offset; after abc, def and ghi are joined, the offset is 9.
		assertEquals(1, buffer.addSegment(6, b("ghi")));
		assertEquals(1, buffer.addSegment(3, b("def")));
		assertEquals(0, buffer.addSegment(0, b("abc")));
		assertEquals("abcdefghi", new String(buffer.getData(), StandardCharsets.US_ASCII));
		assertEquals(9, buffer.getOffset());
		// efg at 4 lies wholly before offset 9 and returns -1; ijk at 8 overlaps by one byte, so
		// getData returns only the new jk.
		assertEquals(-1, buffer.addSegment(4, b("efg")));
		assertEquals(0, buffer.addSegment(8, b("ijk")));
		assertEquals("jk", new String(buffer.getData(), StandardCharsets.US_ASCII));
		buffer.reset();
		// After reset, the overlapping pieces at 4, 2 and 0 merge into abcdefgh with each shared
		// byte counted once.
		buffer.addSegment(4, b("efgh"));
		buffer.addSegment(2, b("cdef"));
		buffer.addSegment(0, b("abc"));
		assertEquals("abcdefgh", new String(buffer.getData(), StandardCharsets.US_ASCII));
	}

	@Test
	public void segmentPoolHoldsBackAReleaseUntilAFetch() throws Exception {
		List<String> log = Collections.synchronizedList(new ArrayList<>());
		SegmentPool pool = new SegmentPool(1, (message, level) -> log.add(level + " " + message));
		pool.init(100, new String[] { "a", "b" });
		WritableSegment first = pool.take(), second = pool.take();
		pool.release(first);
		// The pool holds one released segment; the second release blocks in its own thread and
		// logs a suspend line at level 5 with 1/1 pages.
		Thread t = new Thread(() -> {
			try {
				pool.release(second);
			} catch (OperationException e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		for (int i = 0; i < 200 && log.isEmpty(); i++)
			Thread.sleep(10);
		assertEquals(Arrays.asList("5 [Download suspend] 1/1(pages)"), log);
		// Fetching the first segment frees room, so the blocked release goes through and logs
		// resume with 0/1; after the second is fetched, a fetch with timeout 0 returns null.
		assertSame(first, pool.fetch(0));
		t.join(2000);
		assertEquals("5 [Download resume] 0/1(pages)", log.get(1));
		assertSame(second, pool.fetch(0));
		assertNull(pool.fetch(0));
		pool.cancel();
		long start = System.currentTimeMillis();
		// After cancel, a fetch with a 1000 ms timeout must return null in under 500 ms.
		assertNull(pool.fetch(1000));
		assertTrue(System.currentTimeMillis() - start < 500);
	}

	@Test
	public void entryCacheMakesEntriesFromAQuery() throws Exception {
		EntryCache cache = new EntryCache();
		QueryDefinition query = new QueryDefinition(QueryParser.parse("SELECT Id, Email FROM Leads").getQuery());
		// Ids start at 1 and count up in this cache; each entry gets columns from the query's
		// select list, TableName Leads, and one values slot per column, and removing id 1 leaves
		// id 2.
		CacheEntry one = cache.createEntry(java.sql.Types.VARCHAR, "r", query);
		CacheEntry two = cache.createEntry(java.sql.Types.VARCHAR, "r", query);
		assertEquals(1, one.id);
		assertEquals(2, two.id);
		assertEquals("Email", one.internalColumns[1].getName());
		assertEquals("Id", one.externalColumns[0].getName());
		assertEquals("Leads", one.externalColumns[0].get("TableName"));
		assertEquals(2, one.values.length);
		assertSame(one, cache.getEntry(1));
		cache.removeEntry(1);
		assertNull(cache.getEntry(1));
		assertSame(two, cache.getEntry(2));
	}

	@Test
	public void connectionWindowAsksForAnUpdateAtHalf() {
		List<String> asked = new ArrayList<>();
		ConnectionWindow window = new ConnectionWindow((stream, increment) -> asked.add(stream + " " + increment), 100, 120);
		// Window 100 with maximum 120: using 40 leaves 60 and sends no request; using 20 more
		// leaves 40, under half of 100, and the callback gets false and -1.
		window.consumeWindow(40);
		assertTrue(asked.isEmpty());
		window.consumeWindow(20);
		assertEquals(Arrays.asList("false -1"), asked);
		assertEquals(40, window.getAvailableWindow());
		// increaseWindow never lets the available window go above the 120 maximum, whatever the
		// increment.
		window.increaseWindow(150);
		assertEquals(120, window.getAvailableWindow());
		window.increaseWindow(50);
		assertEquals(120, window.getAvailableWindow());
	}

	@Test
	public void jdkSupportSeesThisJdk() {
		// Expects level 7 and a Jdk14Helper for the JDK the tests run on.
		assertEquals(7, JdkSupport.getJdkLevel());
		assertTrue(JdkSupport.runtimeHelper instanceof Jdk14Helper);
	}

	@Test
	public void eventQueueGuardInstallsTheQueuePushedThroughIt() {
		EventQueue system = Toolkit.getDefaultToolkit().getSystemEventQueue();
		EventQueueGuard guard = new EventQueueGuard();
		// The guard is pushed onto the system queue and recorded as the active queue; pushing a
		// new queue through the guard makes it the system queue and clears activeQueue.
		system.push(guard);
		EventQueueState.activeQueue = guard;
		EventQueue next = new EventQueue();
		guard.push(next);
		assertSame(next, Toolkit.getDefaultToolkit().getSystemEventQueue());
		assertNull(EventQueueState.activeQueue);
	}

	@Test
	public void controlPanelShows() {
		ControlPanel panel = new ControlPanel(new ConnectionContext("URL=x"), null);
		// init is expected to open a ConnectionPanel window whose first component is an AWT List
		// holding the connection string; dispose sits in finally so the panel is released even if
		// the check fails.
		panel.init();
		List<String> listed = new ArrayList<>();
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w instanceof ConnectionPanel)
				listed.addAll(Arrays.asList(((java.awt.List) w.getComponent(0)).getItems()));
		assertTrue(listed.toString(), listed.contains("URL=x"));
		panel.setVisible(true);
		try {
			assertTrue(panel.isShowing());
		} finally {
			panel.dispose();
		}
	}
}
