package ZenleDor;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import stubs.StorageServer;

public class CloudStorageTest {
	StorageServer server;

	@Before
	public void start() throws Exception {
		server = StorageServer.start(0, "tok", 2);
	}

	@After
	public void stop() {
		server.stop();
	}

	ConnectionContext conn(String api, String token) {
		return new ConnectionContext("URL=http://127.0.0.1:" + server.getPort() + "/" + api + ";OAuthAccessToken=" + token);
	}

	static List<String> names(List<StorageItem> items) {
		List<String> names = new ArrayList<>();
		for (StorageItem item : items)
			names.add(item.getPath());
		return names;
	}

	static ProtocolException failure(Runnable r) {
		try {
			r.run();
		} catch (ProtocolException e) {
			return e;
		}
		throw new AssertionError("no failure");
	}

	GoogleStorageFileSystem google() {
		return new GoogleStorageFileSystem(conn("storage", "tok"), null, null);
	}

	List<String> list(GoogleStorageFileSystem fs, String path, boolean recursive) {
		fs.listFolder(path, recursive);
		return names(fs.listItems());
	}

	@Test
	public void googleMakesListsAndMovesObjects() {
		GoogleStorageFileSystem fs = google();
		fs.createFolder("/b");
		fs.createFolder("/b/logs");
		fs.createFile("/b/logs/a.txt", false);
		assertEquals(608, failure(() -> fs.createFile("/b/logs/a.txt", false)).getCode());
		fs.createFile("/b/logs/b.txt", false);
		fs.createFile("/b/logs/c.txt", false);
		fs.createFile("/b/top.txt", false);
		assertEquals(Arrays.asList("logs/a.txt", "logs/b.txt", "logs/c.txt"), list(fs, "/b/logs", false));
		assertEquals(Arrays.asList("top.txt", "logs/"), list(fs, "/b", false));
		fs.createFolder("/c");
		assertEquals(Arrays.asList("b", "c"), list(fs, "/", false));
		fs.moveFile("/b/logs/a.txt", "/c/x.txt");
		assertEquals(Arrays.asList("x.txt"), list(fs, "/c", true));
		assertEquals(Arrays.asList("logs/b.txt", "logs/c.txt"), list(fs, "/b/logs", true));
		assertEquals(601, failure(() -> fs.renameFile("/b/top.txt", "/b/t.txt")).getCode());
		ProtocolException e = failure(() -> fs.createFile("/", false));
		assertEquals(604, e.getCode());
		assertEquals("RemotePath must be specified.", e.getMessage());
	}

	@Test
	public void googleDeletesFilesFoldersAndEmptiesTheFirstPage() {
		GoogleStorageFileSystem fs = google();
		fs.createFolder("/b");
		fs.createFolder("/b/logs");
		for (String f : new String[] { "/b/logs/a.txt", "/b/logs/b.txt", "/b/x.txt", "/b/y.txt" })
			fs.createFile(f, false);
		fs.deleteFile("/b/x.txt");
		fs.deleteFolder("/b/logs/");
		assertEquals(Arrays.asList("y.txt"), list(fs, "/b", true));
		fs.createFolder("/b/logs");
		fs.emptyFolder("/b/logs");
		assertEquals(Arrays.asList("y.txt"), list(fs, "/b", true));
		fs.createFile("/b/p.txt", false);
		fs.createFile("/b/q.txt", false);
		fs.emptyFolder("/b");
		assertEquals(Arrays.asList("y.txt"), list(fs, "/b", true));
		assertEquals(Arrays.asList("b"), list(fs, "/", false));
	}

	@Test
	public void ibmContainersUnderItsNames() {
		IbmStorageFileAccess ibm = new IbmStorageFileAccess(conn("storage", "tok"), null, null);
		ibm.createFolder("/c");
		ibm.createFolder("/c/d");
		ibm.createFile("/c/d/f.txt", false);
		assertTrue(failure(() -> ibm.createFile("/c/d/f.txt", false)) instanceof StorageException);
		ibm.moveFile("/c/d/f.txt", "/c/g.txt");
		ibm.listDirectory("/c", true);
		assertEquals(Arrays.asList("d/", "g.txt"), names(ibm.getObjects()));
		ibm.deleteDirectory("/c/d");
		ibm.listDirectory("/c", true);
		assertEquals(Arrays.asList("g.txt"), names(ibm.getObjects()));
		ibm.deleteItems("/c");
		ibm.listDirectory("/", false);
		assertEquals(0, ibm.getObjects().size());
	}

	FileTreeCache cache(List<String> seen) {
		return new FileTreeCache(conn("drive", "tok"), null, seen == null ? null : e -> seen.add(e.file.getName()));
	}

	@Test
	public void fileTreeCacheMakesRenamesAndMoves() {
		FileTreeCache cache = cache(null);
		cache.createFile("/", "docs");
		cache.createFile("/", "arch");
		cache.createFile("/docs", "a.txt");
		assertTrue(cache.exists("/docs/a.txt"));
		cache.moveFile("/docs/a.txt", "b.txt");
		assertTrue(cache.exists("/docs/b.txt"));
		assertFalse(cache.exists("/docs/a.txt"));
		cache.moveFileTo("/docs/b.txt", "arch/c.txt");
		assertTrue(cache.exists("/arch/c.txt"));
		assertFalse(cache.exists("/docs/b.txt"));
		cache.createFolder("/docs", "sub");
		assertTrue(cache.exists("/docs/sub"));
		FileTreeCache fresh = cache(null);
		assertTrue(fresh.exists("/arch/c.txt"));
		assertFalse(fresh.exists("/docs/b.txt"));
		assertTrue(fresh.exists("/docs/sub"));
		cache.moveFile("/docs", "papers");
		assertFalse(cache.exists("/docs/sub"));
		assertTrue(cache.exists("/papers/sub"));
	}

	@Test
	public void fileTreeCacheListsAndDeletes() {
		FileTreeCache cache = cache(null);
		String docs = cache.insertFile("docs", "root");
		for (String name : new String[] { "a", "b", "c" })
			cache.createFile("/docs", name);
		cache.createFile("/", "arch");
		cache.createFile("/arch", "x");
		List<String> seen = new ArrayList<>();
		FileTreeCache fresh = cache(seen);
		fresh.listFolder("/docs");
		assertEquals(Arrays.asList("a", "b", "c"), seen);
		fresh.deleteFile("/docs/a");
		assertFalse(fresh.exists("/docs/a"));
		assertTrue(fresh.exists("/arch/x"));
		fresh.deleteAll("/arch");
		assertFalse(fresh.exists("/arch"));
		assertFalse(fresh.exists("/arch/x"));
		assertTrue(fresh.exists("/docs/b"));
		fresh.deleteFolder("/docs");
		assertFalse(fresh.exists("/docs"));
		assertFalse(fresh.exists("/docs/b"));
		FileEntry trashed = new FileEntry();
		fresh.getFile(docs, "*", trashed);
		assertEquals("docs", trashed.getName());
		ProtocolException e = failure(() -> fresh.deleteFile("/x"));
		assertEquals(604, e.getCode());
		assertEquals("File not found: /x", e.getMessage());
	}

	@Test
	public void pathsSplitAtTheFirstOrLastSlash() {
		String[][] cases = { { "/b/k/x", "true", "b", "k/x" }, { "/b", "true", "b", "" }, { "/a/b", "false", "/a", "b" },
				{ "/a", "false", "", "a" }, { "x/y/z", "false", "x/y", "z" } };
		for (String[] c : cases) {
			TextBuffer folder = new PathBuffer(), file = new PathBuilder();
			PathUtils.split(c[0], folder, file, Boolean.parseBoolean(c[1]));
			assertEquals(c[0], c[2] + "|" + c[3], folder.getValue() + "|" + file.getValue());
		}
	}

	@Test
	public void aWrongTokenGetsTheServiceStatus() {
		GoogleStorageFileSystem fs = new GoogleStorageFileSystem(conn("storage", "bad"), null, null);
		assertEquals(401, failure(() -> fs.createFolder("/b")).getCode());
		FileTreeCache cache = new FileTreeCache(conn("drive", "bad"), null, null);
		assertEquals(401, failure(() -> cache.deleteFile("/x")).getCode());
	}
}
