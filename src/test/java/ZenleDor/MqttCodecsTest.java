/*
 * Tests the MQTT packet builders and parser against a mosquitto broker that is started once for
 * the whole class on a free loopback port. It then checks SUBSCRIBE rules, remaining-length
 * coding, a header parser, a descriptor clone and several DER-style codecs without using the
 * network. Each socket test first calls connect to send CONNECT. It then calls next, which pulls
 * bytes into a shared ByteAccumulator until parsePacket returns a whole packet, so any bytes left
 * over stay there for the following call. The broker process is static state: it is started before
 * the first test and destroyed after the last.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MqttCodecsTest {
	static Process broker;
	static int port;

	/**
	 * Spaces are stripped so expected bytes can be written in readable groups; parseHex throws on
	 * an odd digit count or a non-hex character.
	 */
	static byte[] hex(String s) {
		return HexFormat.of().parseHex(s.replace(" ", ""));
	}

	@BeforeClass
	public static void startMosquitto() throws Exception {
		// Binding to port 0 and closing the socket picks a free port; if another process takes it
		// before mosquitto binds, the start loop below runs out and fails.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		Path conf = Files.createTempFile("mosquitto", ".conf");
		// The listener is bound to loopback only and allows anonymous clients, because the CONNECT
		// built below carries no credentials.
		Files.writeString(conf, "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
		broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.toString()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 100 times, 100 ms apart (about ten seconds), and returns at the first TCP
		// connect that succeeds; fail is reached only if every attempt throws.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("mosquitto did not start");
	}

	@AfterClass
	public static void stopMosquitto() throws Exception {
		broker.destroy();
		broker.waitFor();
	}

	/** The next whole packet from in. */
	static MqttPacket next(InputStream in, ByteAccumulator acc) throws IOException {
		MqttPacket p;
		byte[] chunk = new byte[256];
		// parsePacket returns null while acc holds only part of a packet. Each read appends just
		// the n bytes it got, and copyOf trims the 256-byte chunk to that size. A return of -1
		// (closed stream) fails the assertion.
		while ((p = MqttPacket.parsePacket(acc)) == null) {
			int n = in.read(chunk);
			assertTrue("connection closed", n > 0);
			acc.append(Arrays.copyOf(chunk, n));
		}
		return p;
	}

	/** A connection that sent CONNECT with protocol level 4 (3.1.1) or 5 (MQTT 5), and its CONNACK. */
	static MqttPacket connect(Socket s, int level, ByteAccumulator acc) throws IOException {
		s.setSoTimeout(5000);
		// Packet type 1 is CONNECT. Its variable header is the protocol name, the level, the
		// connect flags and a keep-alive of 60 seconds, and the client id "client4" or "client5"
		// follows as the payload.
		MqttPacket connect = new MqttPacket(1);
		connect.writeString("MQTT");
		connect.writeByte(level);
		// Flag value 2 sets only bit 1, the clean-session bit.
		connect.writeByte(2);
		connect.writeShort(60);
		// MQTT 5 adds a properties block after keep-alive; the single 0 is its length, meaning no
		// properties.
		if (level == 5)
			connect.writeByte(0);
		connect.writeString("client" + level);
		s.getOutputStream().write(connect.toBytes());
		return next(s.getInputStream(), acc);
	}

	@Test
	public void connectAndPublishThroughMosquitto() throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			ByteAccumulator acc = new ByteAccumulator();
			MqttPacket connack = connect(s, 4, acc);
			assertEquals("CONNACK", MqttPacket.packetTypeName(connack.getPacketType()));
			// CONNACK: type 2, remaining length 2, no session present, return code 0.
			assertArrayEquals(hex("20 02 00 00"), connack.toBytes());
			SubscribePacket sub = new SubscribePacket("a/b", ",", "0");
			sub.setMessageId(1);
			s.getOutputStream().write(sub.toBytes());
			// Type 9 is SUBACK. Because the client is now subscribed to a/b, the broker sends our
			// own publish back to us.
			assertEquals(9, next(s.getInputStream(), acc).getPacketType());

			// A QoS 0 PUBLISH has no packet identifier, so its body is the length-prefixed topic
			// followed by the raw payload, with no length prefix on the payload.
			MqttPacket publish = new MqttPacket(3);
			publish.writeString("a/b");
			publish.writeBytes("hi".getBytes());
			s.getOutputStream().write(publish.toBytes());
			// Nine bytes in all: the header 30, remaining length 7 (2 + 3 topic bytes + 2 payload
			// bytes), then the body.
			byte[] delivered = s.getInputStream().readNBytes(9);
			assertArrayEquals(hex("30 07 00 03 61 2f 62 68 69"), delivered);
			// Feeding one byte at a time checks that every partial prefix yields null and that
			// only the last byte yields a PublishPacket that consumes the whole accumulator.
			for (int i = 0; i < delivered.length; i++) {
				acc.append(new byte[] { delivered[i] });
				MqttPacket p = MqttPacket.parsePacket(acc);
				if (i < delivered.length - 1) {
					assertNull(p);
					continue;
				}
				assertTrue(p instanceof PublishPacket);
				assertEquals("a/b", p.readString());
				assertArrayEquals("hi".getBytes(), p.readBytes(2));
				assertEquals(0, acc.length());
			}
		}
	}

	@Test
	public void subscribeThroughMosquitto() throws Exception {
		SubscribePacket sub = new SubscribePacket("a/b,c/#", ",", "1");
		sub.setMessageId(7);
		byte[] bytes = sub.toBytes();
		// 82 is SUBSCRIBE with its required flag bits. 0e = 14 is 2 bytes of message id plus, for
		// each filter, a 2-byte length, 3 topic bytes and 1 QoS byte, i.e. 2 + 6 + 6.
		assertArrayEquals(hex("82 0e 00 07 00 03 61 2f 62 01 00 03 63 2f 23 01"), bytes);
		// The reader starts empty; getPayload returns only the filter entries that follow the
		// message id.
		SubscribePacket read = new SubscribePacket("", ",", "");
		read.read(new MqttPacket(bytes));
		assertArrayEquals(hex("00 03 61 2f 62 01 00 03 63 2f 23 01"), read.getPayload());
		try (Socket s = new Socket("127.0.0.1", port)) {
			ByteAccumulator acc = new ByteAccumulator();
			connect(s, 4, acc);
			s.getOutputStream().write(bytes);
			// SUBACK echoes id 7 and then one granted QoS per filter, here 1 and 1.
			assertArrayEquals(hex("90 04 00 07 01 01"), next(s.getInputStream(), acc).toBytes());
		}

		SubscribePacket v5 = new SubscribePacket("a/b", ",", "1", 3, Constants.EMPTY_BYTES);
		v5.setMessageId(8);
		bytes = v5.toBytes();
		// In the MQTT 5 form the constructor's 3 appears after the id as a properties block:
		// length 02, then property 0b with value 03. Remaining length 11 = 2 + 1 + 2 + 6.
		assertArrayEquals(hex("82 0b 00 08 02 0b 03 00 03 61 2f 62 01"), bytes);
		read = new SubscribePacket("", ",", "", 0, Constants.EMPTY_BYTES);
		read.read(new MqttPacket(bytes));
		assertArrayEquals(hex("00 03 61 2f 62 01"), read.getPayload());
		try (Socket s = new Socket("127.0.0.1", port)) {
			ByteAccumulator acc = new ByteAccumulator();
			// Byte 3 of the CONNACK is the reason code, and 0 is success.
			assertEquals(0, connect(s, 5, acc).toBytes()[3]);
			s.getOutputStream().write(bytes);
			MqttPacket suback = next(s.getInputStream(), acc);
			assertEquals(8, suback.getMessageId());
			// An MQTT 5 SUBACK puts a properties length (0) after the id, followed by the reason
			// code 1.
			assertArrayEquals(hex("90 04 00 08 00 01"), suback.toBytes());
		}
	}

	/**
	 * Passes only when r throws ProtocolException with this code. No throw reaches fail, and any
	 * other exception type propagates out of the test.
	 */
	static void assertCode(int code, Runnable r) {
		try {
			r.run();
			fail();
		} catch (ProtocolException e) {
			assertEquals(e.getMessage(), code, e.getCode());
		}
	}

	@Test
	public void subscribeRulesAndRemainingLength() {
		// The shown codes are 503 for a '#' or '+' that shares a level with other characters, 505
		// for QoS 3, and 202 for three topics given only two QoS values.
		assertCode(503, () -> new SubscribePacket("a#", ",", "0").toBytes());
		assertCode(503, () -> new SubscribePacket("a/+b", ",", "0").toBytes());
		assertCode(505, () -> new SubscribePacket("a", ",", "3").toBytes());
		assertCode(202, () -> new SubscribePacket("a,b,c", ",", "1,2").toBytes());
		// Index 11 is the options byte: 2 header bytes, 2 id bytes, 2 length bytes and 5 topic
		// bytes come before it.
		assertEquals(2, new SubscribePacket("+/a/#", ",", "2").toBytes()[11]);

		MqttPacket big = new MqttPacket(3);
		big.writeBytes(new byte[321]);
		byte[] bytes = big.toBytes();
		// 321 = 0x141. The low seven bits 0x41 with the continuation bit give c1, and 321 >> 7 = 2
		// gives 02, so the total is 1 + 2 + 321 = 324 bytes.
		assertArrayEquals(hex("30 c1 02"), Arrays.copyOf(bytes, 3));
		assertEquals(324, bytes.length);
		int[] size = new int[1];
		// size[0] receives the number of length bytes consumed: 0x41 + 2 × 128 = 321 from 2 bytes.
		assertEquals(321, MqttPacket.decodeRemainingLength(new PacketBuffer(hex("c1 02")), size));
		assertEquals(2, size[0]);
		assertEquals(321, new MqttPacket(bytes).getRemainingLength());
	}

	/**
	 * Writes a zero length placeholder, a count of 2, the length-prefixed strings nam, x and yz,
	 * an extra count for every type but 1, then 7, 1, 9, the prefixed "abc" and an optional
	 * checksum. It then seeks back to patch the length, excluding the 4-byte prefix itself.
	 */
	static byte[] header(int type, boolean checksum) {
		PacketBuffer b = new PacketBuffer();
		b.writeUInt32(0);
		b.writeShort(2);
		b.writeShort(3);
		b.writeBytes("nam".getBytes());
		b.writeShort(1);
		b.writeBytes("x".getBytes());
		b.writeShort(2);
		b.writeBytes("yz".getBytes());
		if (type != 1)
			b.writeUInt32(5);
		b.writeUInt32(7);
		b.writeByte(1);
		b.writeShort(9);
		b.writeShort(3);
		b.writeBytes("abc".getBytes());
		if (checksum)
			b.writeUInt32(0x01020304);
		int length = b.length() - 4;
		b.seek(0);
		b.writeUInt32(length);
		return b.toBytes();
	}

	@Test
	public void packetHeaderParse() {
		PacketHeader h = new PacketHeader();
		h.parse(0, new PacketBuffer(header(0, true)));
		assertEquals(2, h.count);
		assertEquals("nam", new String(h.names.get(0)));
		assertEquals(Arrays.asList("x", "yz"), h.values.values);
		assertEquals(5, h.extraCount);
		assertEquals(7, h.flags);
		assertEquals(1, h.mode);
		assertEquals(9, h.limit);
		assertEquals("abc", h.data.toString());
		assertEquals(0x01020304, h.checksum);

		h = new PacketHeader();
		// Type 1 carries no extra-count field, so parse has to skip it to keep later fields
		// aligned; with no checksum written, the checksum stays 0.
		h.parse(1, new PacketBuffer(header(1, false)));
		assertEquals(0, h.extraCount);
		assertEquals(7, h.flags);
		assertEquals("abc", h.data.toString());
		assertEquals(0, h.checksum);
	}

	@Test
	public void queryDescriptorClone() throws Exception {
		QueryDescriptor d = new QueryDescriptor("t", "s", "o", "c", "int", 5, "Id", "7", "eq");
		// The clone must be a distinct object that still carries the filter field, value and type.
		QueryDescriptor copy = (QueryDescriptor) d.clone();
		assertNotSame(d, copy);
		assertEquals(Arrays.asList("Id", "7", "eq"), Arrays.asList(copy.getFilterField(), copy.getFilterValue(), copy.getFilterType()));
	}

	@Test
	public void contentTypeAttribute() {
		byte[] der = new byte[32];
		// 18 header bytes plus the 14-byte address fill all 32 bytes, matching the outer length 1e
		// (30) plus its 2-byte header.
		System.arraycopy(hex("301e060a2b060104018237140203a0100c0e"), 0, der, 0, 18);
		System.arraycopy("u@example.test".getBytes(), 0, der, 18, 14);
		ContentTypeAttribute c = new ContentTypeAttribute();
		// A truncated input consumes nothing and reports incomplete, so a caller can retry once
		// more bytes arrive.
		assertEquals(0, c.decode(Arrays.copyOf(der, 20), 0));
		assertFalse(c.complete);
		assertEquals(32, c.decode(der, 0));
		assertTrue(c.complete && c.valid);
		assertEquals("1.3.6.1.4.1.311.20.2.3", c.contentTypeId.oid);
		assertEquals("u@example.test", new String(c.contentTypeValue.inner.content));
		BufferWriter w = new BufferWriter();
		c.encode(w);
		assertArrayEquals(der, w.toByteArray());

		// A complete sequence carrying a different object identifier and value throws 224 instead
		// of returning 0.
		assertCode(224, () -> new ContentTypeAttribute().decode(hex("300d 06022a03 a007 0c0568656c6c6f"), 0));
	}

	/**
	 * Decode must consume every byte and mark the codec complete and valid, and re-encoding must
	 * reproduce the input exactly.
	 */
	static void assertRoundTrip(FrameCodec codec, String hex) {
		byte[] der = hex(hex);
		assertEquals(der.length, codec.decode(der, 0));
		assertTrue(codec.complete && codec.valid);
		BufferWriter w = new BufferWriter();
		codec.encode(w);
		assertArrayEquals(der, w.toByteArray());
	}

	@Test
	public void sequenceCodecs() {
		FramePacketCodec flagged = new FramePacketCodec();
		// A sequence of INTEGER 5 and OCTET STRING aa with an optional trailing INTEGER. Without
		// that INTEGER the length drops from 9 to 6 and the field reports absent.
		assertRoundTrip(flagged, "30 09 02 01 05 04 01 aa 02 01 01");
		assertTrue(flagged.optionalFlagField.isPresent());
		assertArrayEquals(hex("01"), flagged.optionalFlagField.content);
		FramePacketCodec plain = new FramePacketCodec();
		assertRoundTrip(plain, "30 06 02 01 05 04 01 aa");
		assertFalse(plain.optionalFlagField.isPresent());
		HeaderedMessageCodec headered = new HeaderedMessageCodec();
		assertRoundTrip(headered, "30 06 02 01 07 04 01 aa");
		assertArrayEquals(hex("aa"), headered.lengthCodec.content);

		FramePacketCodec cut = new FramePacketCodec();
		// A sequence one byte short returns 0 and stays incomplete rather than reading past the
		// end.
		assertEquals(0, cut.decode(hex("30 09 02 01 05 04 01 aa 02 01"), 0));
		assertFalse(cut.complete);
	}
}
