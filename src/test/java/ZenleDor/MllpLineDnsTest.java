package ZenleDor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The MLLP server and receiver, the line client and the MX lookup; the test plays each far end. */
public class MllpLineDnsTest implements ServerListener, MllpCallback, MxRecordListener {
	final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
	boolean accept = true;

	static byte[] b(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	static String read(InputStream in, int n) throws Exception {
		return new String(in.readNBytes(n), "ISO-8859-1");
	}

	String next() throws InterruptedException {
		String e = events.poll(5, TimeUnit.SECONDS);
		assertNotNull("no event", e);
		return e;
	}

	/** The next event that starts with prefix; the ones before it are dropped. */
	String until(String prefix) throws InterruptedException {
		for (String e = next();; e = next())
			if (e.startsWith(prefix))
				return e;
	}

	public void onConnected(String id, int code, String d) { events.add("connected " + id); }
	public void onConnectionRequest(String id, int port, boolean[] a) { }
	public void onDisconnected(String id, int code, String d) { events.add("disconnected " + id); }
	public void onMessageStart(String id) { events.add("start " + id); }
	public void onMessageEnd(String id) { events.add("end " + id); }
	public void onMessageData(String id, long length, byte[] data) { events.add("data " + id + " " + length + " " + new String(data)); }
	public void onLog(String id, int level, String message, String levelName) { }
	public void onError(String id, int code, String d) { events.add("error " + code + " " + d); }
	public void onAcknowledgement(String id, boolean ack) { events.add("ack " + ack); }
	public void validateMessage(String id, boolean[] commitOk) { commitOk[0] = accept; events.add("commit " + id); }

	public void onConnect(int code, String d) { }
	public void onElement(String s, int n, String d) { }
	public void onError(int code, String message) { events.add("error " + code + " " + message); }
	public void onDisconnect(int code, String message) { }
	public void onMessage(int level, String message, String type) { }
	public void onAck(boolean ack) { events.add("ack " + ack); }
	public void onCommit(boolean[] ok) { events.add("commit"); }
	public void onDataStart() { events.add("start"); }
	public void onData(long length, byte[] data) { events.add("data " + length + " " + new String(data)); }
	public void onBlockEnd() { events.add("end"); }

	public void onMxRecord(int id, String name, String host, int pref, int ttl, int rcode, String message, boolean ip) {
		events.add(host + " " + pref + " " + ttl + " " + rcode + " " + message);
	}

	static final String MSG = "\u000bMSH|^~\\&|A|B\r\u001c\r";

	@Test
	public void mllpServerAcksAndReportsErrors() throws Exception {
		FrameProtocolServer server = new FrameProtocolServer(this, null);
		server.listen(0);
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
			s.getOutputStream().write(b(MSG));
			assertEquals("\u000b\u0006\u001c\r", read(s.getInputStream(), 4));
			assertEquals("connected 1", next());
			assertEquals("start 1", next());
			assertEquals("data 1 13 MSH|^~\\&|A|B\r", next());
			assertEquals("end 1", next());
			assertEquals("commit 1", next());

			accept = false;
			s.getOutputStream().write(b(MSG));
			assertEquals("\u000b\u0015\u001c\r", read(s.getInputStream(), 4));
			accept = true;
			s.getOutputStream().write(b(MSG + MSG + "zz"));
			assertEquals("\u000b\u0006\u001c\r\u000b\u0006\u001c\r", read(s.getInputStream(), 8));
			String error = until("error");
			assertTrue(error, error.startsWith("error 671") && error.contains("(HexEncoded Data: 7a7a)"));
			events.clear();

			s.getOutputStream().write(b("\u000b\u0006\u001c\r"));
			assertEquals("ack true", until("ack"));

			assertEquals("0x0B", server.config("StartBlockChar"));
			server.config("ReceiveTimeout=1");
			assertEquals("1", server.config("ReceiveTimeout"));
			try {
				server.config("Colour=red");
				fail();
			} catch (ProtocolException e) {
			}
			s.getOutputStream().write(b("junk"));
			assertTrue(until("error").startsWith("error 671 Data received prior"));
			Thread.sleep(2200);
			assertEquals("no timeout without a block begun", "[]", events.toString());
			s.getOutputStream().write(b("\u000bMSH|half"));
			assertTrue(until("error").startsWith("error 671 Receive Timeout"));
		} finally {
			server.shutdown();
		}
	}

	@Test
	public void mllpReceiverAnswersBlocks() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			MllpClientReceiver receiver = new MllpClientReceiver(this, null);
			receiver.connect("127.0.0.1", ss.getLocalPort());
			try (Socket peer = ss.accept()) {
				peer.getOutputStream().write(b(MSG));
				assertEquals("start", next());
				assertEquals("data 13 MSH|^~\\&|A|B\r", next());
				assertEquals("end", next());
				assertEquals("commit", next());
				assertEquals("\u000b\u0006\u001c\r", read(peer.getInputStream(), 4));

				peer.getOutputStream().write(b("\u000b\u0006\u001c\r"));
				assertEquals("ack true", next());

				receiver.config("ReceiveTimeout=1");
				peer.getOutputStream().write(b("junk"));
				assertTrue(until("error").startsWith("error 671 Data received prior"));
				Thread.sleep(2200);
				assertEquals("no timeout without a block begun", "[]", events.toString());
				peer.getOutputStream().write(b("\u000bMSH|half"));
				assertTrue(until("error").startsWith("error 671"));
				Thread.sleep(2200);
				for (String e : events)
					assertFalse(e, e.startsWith("error"));
			} finally {
				receiver.disconnect(0, "");
			}
		}
	}

	@Test
	public void lineClientTalksSignsAndTransfers() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			ProtocolConnection c = new ProtocolConnection(null, new Socket(ss.getInetAddress(), ss.getLocalPort()), null);
			try (Socket peer = ss.accept()) {
				InputStream in = peer.getInputStream();
				peer.getOutputStream().write(b("220 ready\r\n250 OK\r\n"));
				c.sendCommand(null, "");
				assertEquals("220 ready", c.response);
				c.sendCommand("NOOP", "\r\n");
				assertEquals("250 OK", c.response);
				assertEquals("NOOP\r\n", read(in, 6));

				peer.getOutputStream().write(b("250 A\r\n250 B\r\n250 pa"));
				new Thread(() -> {
					try {
						Thread.sleep(300);
						peer.getOutputStream().write(b("rt\r"));
						Thread.sleep(300);
						peer.getOutputStream().write(b("\n"));
					} catch (Exception e) {
					}
				}).start();
				c.sendCommand(null, "");
				assertEquals("250 A", c.response);
				c.sendCommand(null, "");
				assertEquals("250 B", c.response);
				c.sendCommand(null, "");
				assertEquals("250 part", c.response);

				String answer = new String(c.signRequest(b("PDE4OTYuNjk3MTcwOTUyQHBvc3RvZmZpY2UucmVzdG9uLm1jaS5uZXQ+"), "tim", "tanstaaftanstaaf"));
				assertEquals("tim b913a602c7eda7a495b4e6e7334d3890", new String(StringUtils.fromBase64(answer)));

				File f = File.createTempFile("line", ".txt");
				f.deleteOnExit();
				Files.write(f.toPath(), b("a\nb\n"));
				c.readSource(f.getPath(), 1, 0, true, null);
				assertEquals("a\r\nb\r\n", read(in, 6));
				Files.write(f.toPath(), b("hello"));
				c.readSource(f.getPath(), 1, 1, true, null);
				assertEquals("aGVsbG8=\r\n", read(in, 10));

				Files.write(f.toPath(), b("abcdef"));
				c.setOutputFile(f.getPath());
				c.openOutputFile(3);
				c.writeWithSuffix(b("X"), b("\r\n"));
				c.closeOutputs();
				assertEquals("abcX\r\n", new String(Files.readAllBytes(f.toPath())));

				c.setTimeout(1);
				try {
					c.sendCommand(null, "");
					fail();
				} catch (ProtocolException e) {
					assertEquals(301, e.getCode());
				}
				c.disconnect();
				assertFalse(c.isConnected());
				assertEquals(-1, in.read());
			}

			c = new ProtocolConnection(null, new Socket(ss.getInetAddress(), ss.getLocalPort()), null);
			ss.accept().close();
			try {
				c.sendCommand(null, "");
				fail();
			} catch (ProtocolException e) {
				assertEquals(32000, e.getCode());
			}
		}
	}

	MxRecordLookup lookup(int port) {
		MxRecordLookup mx = new MxRecordLookup(this, null);
		mx.setRemoteHost("127.0.0.1");
		mx.setRemotePort(port);
		return mx;
	}

	@Test
	public void mxLookupAgainstDnsmasq() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		Process dns = new ProcessBuilder("/usr/sbin/dnsmasq", "--keep-in-foreground", "--port=" + port, "--listen-address=127.0.0.1",
				"--bind-interfaces", "--no-resolv", "--no-hosts", "--pid-file=", "--local=/test/", "--local-ttl=300",
				"--mx-host=example.test,mx1.example.test,10", "--mx-host=example.test,mx2.example.test,20",
				"--host-record=nomx.test,127.0.0.2", "--cname=alias.test,nomx.test", "--log-facility=-").redirectErrorStream(true).start();
		try {
			java.io.BufferedReader log = new java.io.BufferedReader(new java.io.InputStreamReader(dns.getInputStream()));
			for (String line = log.readLine(); !line.contains("started"); line = log.readLine())
				;
			MxRecordLookup mx = lookup(port);
			for (String domain : new String[] { "example.test", "user@example.test" }) {
				mx.lookup(domain);
				assertEquals(new java.util.TreeSet<>(java.util.List.of("mx1.example.test 10 300 0 OK", "mx2.example.test 20 300 0 OK")),
						new java.util.TreeSet<>(java.util.List.of(next(), next())));
				assertEquals("OK", mx.getResponseText());
			}
			mx.lookup("nomx.test");
			assertTrue(next().endsWith(" 100 No mail servers were found."));
			mx.lookup("nothere.test");
			assertEquals("Name error", mx.getResponseText());
			assertTrue(next().endsWith(" 3 Name error"));
			mx.lookup("alias.test");
			assertTrue(next().endsWith(" 100 No mail servers were found."));
			assertTrue(events.isEmpty());
			mx.cancel();
		} finally {
			dns.destroy();
		}

		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			MxRecordLookup mx = lookup(silent.getLocalPort());
			mx.setTimeout(500);
			try {
				mx.lookup("example.test");
				fail();
			} catch (ProtocolException e) {
				assertEquals(201, e.getCode());
			}
		}
	}
}
