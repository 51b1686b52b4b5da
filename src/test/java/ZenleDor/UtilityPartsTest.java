/*
 * Unit tests, each building its own objects with no shared state. They check ordinal naming of
 * unnamed ParseStack levels and parsing and case-insensitive hashing of QualifiedName. They also
 * cover LinkedDeque linking, appending to a partly read GrowableByteStream, PathUtils joining and
 * case-insensitive sorting. The last test checks that two file reads under one session get
 * distinct response handlers.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;

public class UtilityPartsTest {
	@Test
	public void parseStackNamesUnnamedLevelsByOccurrence() {
		ParseStack stack = new ParseStack();
		stack.push("a");
		stack.push("");
		stack.pop();
		// The earlier unnamed level was popped, yet this one is numbered [2], so occurrences at
		// one depth keep counting after a pop.
		stack.push("");
		stack.push("b");
		assertEquals("/a/[2]/b", stack.path());
		assertEquals("b", stack.currentName());
	}

	@Test
	public void qualifiedNameSplitsUserDomainEntityAndHashesLikeEquals() {
		QualifiedName name = new QualifiedName("u@d/e");
		assertEquals("u", name.userName);
		assertEquals("d", name.domainName);
		assertEquals("e", name.entityName);
		assertEquals("u@d/e", name.fullPath);
		assertEquals("d", new QualifiedName("@d").accountKey);
		assertEquals("x@dflt", new QualifiedName("x", "dflt").accountKey);
		HashSet<QualifiedName> set = new HashSet<>();
		set.add(name);
		// A different case and a different entity still match, so equality and hashing ignore case
		// and the entity part.
		assertTrue(set.contains(new QualifiedName("U@D/other")));
	}

	@Test
	public void linkedDequeKeepsOrderThroughInsertAndRemove() {
		LinkedDeque deque = new LinkedDeque();
		LinkedDeque.Node a = deque.add("a");
		LinkedDeque.Node c = deque.add("c");
		deque.insertBefore(c, "b");
		assertEquals(Arrays.asList("a", "b", "c"), deque.toVector());
		// c.prev is now the inserted b node, and remove gives back its value.
		assertEquals("b", deque.remove(c.prev));
		deque.removeUntil(c);
		assertEquals(Arrays.asList("c"), deque.toVector());
		deque.remove(c);
		assertTrue(deque.isEmpty());
		// Node a was dropped by removeUntil, which leaves its next link null.
		assertNull(a.next);
	}

	@Test
	public void growableStreamReadsAppendedBytesAfterUnreadOnes() throws Exception {
		GrowableByteStream in = new GrowableByteStream(new byte[] {1, 2, 3});
		assertEquals(1, in.read());
		// Offset 1 and length 2 append 4 and 5 and skip the 9; they are read after the unread 2
		// and 3.
		in.append(new byte[] {9, 4, 5}, 1, 2);
		byte[] rest = new byte[8];
		assertEquals(4, in.read(rest));
		assertArrayEquals(new byte[] {2, 3, 4, 5}, Arrays.copyOf(rest, 4));
		assertEquals(-1, in.read());
	}

	@Test
	public void growableStreamArrayReadGivesMinusOneAtEnd() throws Exception {
		GrowableByteStream in = new GrowableByteStream(new byte[] {1});
		assertEquals(1, in.read(new byte[4]));
		assertEquals(-1, in.read(new byte[4]));
	}

	@Test
	public void pathUtilsJoinsOntoPlatformSeparator() {
		String sep = File.separator;
		// The backslash in the base becomes File.separator, an absolute second part is returned
		// unchanged, and a null base yields the child alone.
		assertEquals("a" + sep + "b" + sep + "c", PathUtils.joinPath("a\\b", "c"));
		assertEquals("/abs", PathUtils.joinPath("base", "/abs"));
		assertEquals("rel", PathUtils.joinPath(null, "rel"));
		assertTrue(new File(PathUtils.getTempDirectory()).isDirectory());
	}

	@Test
	public void caseInsensitiveComparatorSortsIgnoringCase() {
		List<String> names = Arrays.asList("b", "A", "C", "a");
		names.sort(new CaseInsensitiveComparator());
		// The sort is stable, so A keeps its place ahead of a.
		assertEquals(Arrays.asList("A", "a", "b", "C"), names);
	}

	@Test
	public void eachFileReadOfASessionGetsItsOwnCsvHandler() {
		RequestContext parent = new RequestContext();
		parent.setProperty("session", new ConnectionSession());
		ResponseHandler[] handlers = new ResponseHandler[2];
		for (int i = 0; i < 2; i++) {
			ResponseContext inputs = new ResponseContext();
			inputs.put("Type", "Leads");
			RestFileOperation read = new RestFileOperation(new RequestContext(parent, inputs, null), null);
			handlers[i] = read.createResponseHandler();
			read.cleanup();
		}
		assertNotSame(handlers[0], handlers[1]);
	}
}
