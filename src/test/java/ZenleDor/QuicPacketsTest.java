/*
 * Checks the QUIC layer piece by piece: frame encoding and parsing, variable-length integers,
 * packet-protection keys and header masks, sealing and opening of 1-RTT and 0-RTT packets across a
 * key update, and the congestion controller's window arithmetic. Frames are written with
 * encodeBody into a PacketBuffer and read back with TlvElement.parseAll. Packets are sealed with
 * one CryptoState and opened with its mirror. Constants.fipsMode is a shared static flag, so the
 * test that sets it restores it in a finally block; the congestion test counts notifications in a
 * static field that it resets first.
 */
package ZenleDor;

import static org.junit.Assert.*;

import java.util.HexFormat;
import java.util.Vector;

import org.junit.Test;

public class QuicPacketsTest {
	/** RFC 9001 A.1: the client's and the server's Initial secrets. */
	static final byte[] CLIENT = hex("c00cf151ca5be075ed0ebfb5c80323c42d6b7db67881289af4008f1f6c357aea");
	static final byte[] SERVER = hex("3c199828fd139efd216c155ad844cc81fb82fa8d7446fa7d78be803acdda951b");

	static byte[] hex(String s) {
		// Spaces are stripped first, so fixtures can group their bytes for reading.
		return HexFormat.of().parseHex(s.replace(" ", ""));
	}

	static byte[] bytes(PacketBuffer b) {
		// Copies the whole written content, from offset 0 to the current length.
		return b.getBytes(0, b.length());
	}

	/**
	 * Concatenates the frames' bodies in order into one new buffer; the raw Vector lets the same
	 * helper take both built and parsed frame lists.
	 */
	static byte[] encode(Vector frames) {
		PacketBuffer b = new PacketBuffer();
		for (Object f : frames)
			((TlvElement) f).encodeBody(b);
		return bytes(b);
	}

	@Test
	public void framesParseAndRoundTrip() {
		// A single element means the five bytes form exactly one frame, whose three fields the
		// assertions fix at 4, 7 and 99.
		Vector v = TlvElement.parseAll(hex("04 04 07 40 63"));
		assertEquals(1, v.size());
		ResetStreamFrame reset = (ResetStreamFrame) v.get(0);
		assertEquals(4, reset.streamId);
		assertEquals(7, reset.appErrorCode);
		assertEquals(99, reset.finalSize);

		// One instance of each frame kind; larger values such as offset 70000, 1L << 40 and error
		// code 300 push the round trip through multi-byte varint lengths.
		Vector all = new Vector();
		all.add(new PaddingFrame());
		all.add(new PingMessage());
		// fromTag(3) gives an AckFrame whose ECT counts are written too, as the ECT0 and ECT1 text
		// checked after parsing shows.
		AckFrame ack = (AckFrame) TlvElement.fromTag(3);
		ack.largestAcknowledged = 900;
		ack.ackDelay = 20;
		ack.firstAckRange = 3;
		ack.ranges = new long[] { 2, 5 };
		ack.ect1 = 7;
		all.add(ack);
		all.add(new ResetStreamFrame(1, 2, 3));
		all.add(new StopSendingFrame(4, 5));
		CryptoFrame crypto = new CryptoFrame();
		crypto.offset = 70000;
		crypto.data = hex("0102");
		all.add(crypto);
		NewTokenFrame token = new NewTokenFrame();
		token.token = hex("aabbcc");
		all.add(token);
		all.add(new StreamRecord(4, 10, 3, hex("616263"), true));
		MaxDataFrame maxData = new MaxDataFrame();
		maxData.maxData = 1L << 40;
		all.add(maxData);
		all.add(new MaxStreamDataFrame(1, 70000));
		MaxStreamsFrame maxStreams = (MaxStreamsFrame) TlvElement.fromTag(19);
		maxStreams.maxStreams = 100;
		all.add(maxStreams);
		DataBlockedFrame blocked = new DataBlockedFrame();
		blocked.maxData = 5000;
		all.add(blocked);
		all.add(new StreamDataBlockedFrame(2, 300));
		// Tag 23 gives the form whose text reports Bidirectional: false.
		StreamsBlockedFrame streamsBlocked = (StreamsBlockedFrame) TlvElement.fromTag(23);
		streamsBlocked.maxStreams = 9;
		all.add(streamsBlocked);
		NewConnectionIdFrame newId = new NewConnectionIdFrame();
		newId.sequenceNumber = 2;
		newId.retirePriorTo = 1;
		newId.connectionId = hex("0102030405060708");
		newId.resetToken = hex("00112233445566778899aabbccddeeff");
		all.add(newId);
		RetireConnectionIdFrame retire = new RetireConnectionIdFrame();
		retire.connId = 6;
		all.add(retire);
		PathChallengeFrame challenge = new PathChallengeFrame();
		challenge.data = hex("1122334455667788");
		all.add(challenge);
		PathResponseFrame response = new PathResponseFrame();
		response.data = hex("8877665544332211");
		all.add(response);
		// Tags 28 and 29 select the two close forms; only the first is given a frame type and a
		// reason.
		ConnectionCloseFrame close = new ConnectionCloseFrame(28);
		close.errorCode = 10;
		close.frameType = 6;
		close.reason = "bad";
		all.add(close);
		ConnectionCloseFrame appClose = new ConnectionCloseFrame(29);
		appClose.errorCode = 300;
		all.add(appClose);
		all.add(new HandshakeDoneFrame());

		// Round trip: same count, same classes and same text after parsing, and re-encoding the
		// parsed frames must reproduce the bytes exactly, so no field is lost or rewritten.
		byte[] encoded = encode(all);
		Vector parsed = TlvElement.parseAll(encoded);
		assertEquals(all.size(), parsed.size());
		for (int i = 0; i < all.size(); i++) {
			assertEquals(all.get(i).getClass(), parsed.get(i).getClass());
			assertEquals(all.get(i).toString(), parsed.get(i).toString());
		}
		assertArrayEquals(encoded, encode(parsed));
		assertTrue(parsed.get(2).toString().contains("Gap: 2, Range: 5, ECT0: 0, ECT1: 7"));
		// Index 13 is the StreamsBlockedFrame, counting from the PaddingFrame at 0.
		assertEquals("STREAMS_BLOCKED: (MaxStreams: 9, Bidirectional: false)", parsed.get(13).toString());
		// A PING frame occupies a single byte.
		assertEquals(1, new PingMessage().size());

		// An empty STREAM frame with LEN and FIN keeps the PING after it.
		Vector two = TlvElement.parseAll(hex("0b 00 00 01"));
		assertEquals(2, two.size());
		assertEquals("STREAM: (StreamID: 0, Length: 0, Finished)", two.get(0).toString());
		assertTrue(two.get(1) instanceof PingMessage);
		assertArrayEquals(hex("0b 00 00 01"), encode(two));
	}

	@Test
	public void varintsOfEachSize() {
		// Four varints of falling width sit in one buffer; each read must consume exactly its own
		// bytes, and writing the same values back must reproduce the buffer.
		PacketBuffer b = new PacketBuffer(hex("c2197c5eff14e88c 9d7f3e7d 7bbd 25"));
		assertEquals(151288809941952652L, b.readVarLong());
		assertEquals(494878333, b.readVarInt());
		assertEquals(15293, b.readVarInt());
		assertEquals(37, b.readVarLong());
		PacketBuffer w = new PacketBuffer();
		w.writeVarLong(151288809941952652L);
		w.writeVarInt(494878333);
		w.writeVarInt(15293);
		// writeType must produce the same final byte that readVarLong decoded as 37.
		w.writeType(37);
		assertArrayEquals(hex("c2197c5eff14e88c 9d7f3e7d 7bbd 25"), bytes(w));
		try {
			// Reading a varint from this one-byte buffer must fail with an underflow error rather
			// than return a number.
			new PacketBuffer(hex("7b")).readVarLong();
			fail();
		} catch (ProtocolException e) {
			assertTrue(e.getMessage().contains("underflow"));
		}
	}

	@Test
	public void keysOfRfc9001Appendix() throws Exception {
		// fromSecret expands one traffic secret into packet key, IV and header-protection key for
		// the suite; headerMask turns a ciphertext sample into a mask whose first five bytes are
		// checked.
		QuicPacketProtector aes = QuicPacketProtector.fromSecret(CLIENT, QuicPacketProtector.aes128GcmSuite());
		assertEquals("1f5618da7f60945e5304e2d190aad669", ByteUtils.toHex(aes.key));
		assertEquals("fa044b2f42a3fd3b46fb255c", ByteUtils.toHex(aes.iv));
		assertEquals("9f50449e04a0e810283a1e9933adedd2", ByteUtils.toHex(aes.headerKey));
		byte[] mask = aes.headerMask(hex("d1b1c98dd7689fb8ec11d242b123dc9b"));
		assertEquals("437b9aec36", ByteUtils.toHex(ByteUtils.subArray(mask, 0, 5)));

		QuicPacketProtector chacha = QuicPacketProtector.fromSecret(hex("9ac4f4f22615332042d6502614826c1a4790c5e18f2d44d01703159bc6ce7ff1"),
				QuicPacketProtector.chacha20Suite());
		assertEquals("c6d98ff3441c3fe1b2182094f69caa2ed4b716b65488960a7a984979fb23e1c8", ByteUtils.toHex(chacha.key));
		assertEquals("e0459b3474bdd0e44a41c144", ByteUtils.toHex(chacha.iv));
		assertEquals("25a282b9e82f06f21f488917a4fc8f1b73573685608597d0efcb076b0ab7a7a4", ByteUtils.toHex(chacha.headerKey));
		assertEquals("aefefe7d03", ByteUtils.toHex(chacha.headerMask(hex("5e5cd55c41f69080575d7999c25a5bfb"))));
		// encrypt takes plaintext, nonce, associated header bytes and key, and returns the
		// ciphertext followed by the authentication tag: 1 + 16 = 17 bytes here.
		byte[] sealed = chacha.encrypt(hex("01"), hex("e0459b3474bdd0e46d417eb0"), hex("4200bff4"), chacha.key);
		assertEquals("655e5cd55c41f69080575d7999c25a5bfb", ByteUtils.toHex(sealed));
		// A key update derives a new secret but leaves the header-protection key unchanged.
		QuicPacketProtector next = QuicPacketProtector.updateKeys(chacha);
		assertEquals("122a60760a773ea00aef5ce79659787ac3e22bdd78d4ae38b4bd8b7bb9dd6b6d", ByteUtils.toHex(next.secret));
		assertArrayEquals(chacha.headerKey, next.headerKey);
	}

	@Test
	public void fipsModeMasksWithAesOnly() throws Exception {
		// The flag is global, so the finally block resets it even when an assertion fails, keeping
		// other tests out of FIPS mode.
		Constants.fipsMode = true;
		try {
			QuicPacketProtector aes = QuicPacketProtector.fromSecret(CLIENT, QuicPacketProtector.aes128GcmSuite());
			byte[] mask = aes.headerMask(hex("d1b1c98dd7689fb8ec11d242b123dc9b"));
			assertEquals("437b9aec36", ByteUtils.toHex(ByteUtils.subArray(mask, 0, 5)));
			QuicPacketProtector chacha = QuicPacketProtector.fromSecret(CLIENT, QuicPacketProtector.chacha20Suite());
			// Under FIPS mode the AES mask still works, while the ChaCha20 protector must refuse
			// to mask.
			assertThrows(ProtocolException.class, () -> chacha.headerMask(new byte[16]));
		} finally {
			Constants.fipsMode = false;
		}
	}

	/**
	 * Seals one application packet carrying the given frames and an eight-byte payload; the length
	 * the packet records must match the bytes written.
	 */
	static byte[] appPacket(CryptoState keys, long packetNumber, TlvElement... frames) {
		AppPacket p = new AppPacket();
		p.setPayload(hex("0001020304050607"));
		p.packetNumber = packetNumber;
		for (TlvElement f : frames)
			p.frames.add(f);
		PacketBuffer b = new PacketBuffer();
		p.encode(b, keys);
		assertEquals(b.length(), p.length);
		return bytes(b);
	}

	/**
	 * Opens a packet with the receiving side's keys; the recorded length must equal the packet
	 * size, so the whole input was consumed.
	 */
	static AppPacket open(CryptoState keys, byte[] packet) {
		AppPacket p = new AppPacket();
		p.decode(new PacketBuffer(packet), keys);
		assertEquals(packet.length, p.length);
		return p;
	}

	@Test
	public void oneRttPacketsWithKeyUpdate() throws Exception {
		TlsCipherSuite suite = QuicPacketProtector.aes128GcmSuite();
		// Each side reads with the other's write secret, so packets sealed with client open with
		// server.
		CryptoState client = new CryptoState(suite, CLIENT, SERVER);
		CryptoState server = new CryptoState(suite, SERVER, CLIENT);
		AppPacket first = open(server, appPacket(client, 1, new PingMessage(), new MaxStreamDataFrame(4, 1000)));
		assertEquals(1, first.packetNumber);
		assertEquals("[APP        ] PkNum(1) KeyPhaseBit(0), PING:, MAX_STREAM_DATA: (StreamID: 4, MaxStreamData: 1000)", first.toString());
		assertArrayEquals(hex("0001020304050607"), first.payload);

		// Sealed under the old keys and held back until after the update, to check that the server
		// can still open it with its previous keys.
		byte[] late = appPacket(client, 2, new PingMessage());
		client.rotateKeys();
		// setKeyPhase(3, 1) precedes packet 3, whose header bit 0x04 must read 1. The server
		// switches to phase 1 and keeps its old keys as previous.
		client.setKeyPhase(3, 1);
		AppPacket updated = open(server, appPacket(client, 3, new MaxStreamDataFrame(8, 5)));
		assertEquals(1, (updated.header & 4) >> 2);
		assertEquals(1, server.getKeyPhase());
		assertTrue(server.hasPreviousKeys());
		AppPacket old = open(server, late);
		assertEquals(2, old.packetNumber);
		assertEquals("PING:", old.frames.get(0).toString());

		// A truncated packet number is taken nearest the largest seen.
		server.getReadKeys().largestPacketNumber = 0x100000000L;
		assertEquals(0x100000005L, open(server, appPacket(client, 0x100000005L, new PingMessage())).packetNumber);
		// Trace: expected is 0x200000002 and the window 2^32, so the candidate 0x2fffffffe lies
		// more than half a window above it; 2^32 is taken off, giving 0x1fffffffe.
		assertEquals(0x1fffffffeL, HeaderBase.decodePacketNumber(0x200000001L, 0xfffffffeL, 32));

		byte[] tampered = appPacket(client, 7, new PingMessage());
		// Flipping one bit of the last byte, inside the authentication tag, must make opening
		// fail.
		tampered[tampered.length - 1] ^= 1;
		try {
			open(server, tampered);
			fail();
		} catch (ProtocolException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Tag mismatch"));
		}
	}

	@Test
	public void zeroRttPacketRoundTrip() throws Exception {
		// The same secret for both directions lets one state seal the packet and open it again.
		CryptoState keys = new CryptoState(QuicPacketProtector.chacha20Suite(), CLIENT, CLIENT);
		keys.deriveKeys();
		ZeroRttPacket p = new ZeroRttPacket();
		p.setVersion(1);
		p.setDestination(hex("0a0b0c0d"));
		p.setSource(hex("0e0f"));
		p.packetNumber = 9;
		p.frames.add(new MaxStreamDataFrame(4, 1000));
		PacketBuffer b = new PacketBuffer();
		p.writeBody(b, keys);
		// writeBody records the packet's type byte and total length, which the reader must recover
		// from the bytes alone.
		assertEquals(0xd3, p.type);
		byte[] packet = bytes(b);
		assertEquals(packet.length, p.length);

		ZeroRttPacket r = new ZeroRttPacket();
		r.readBody(new PacketBuffer(packet), keys);
		assertEquals(0xd3, r.type);
		assertEquals(1, r.version);
		assertArrayEquals(hex("0a0b0c0d"), r.getDestination());
		assertArrayEquals(hex("0e0f"), r.getSource());
		assertEquals(packet.length, r.length);
		assertEquals("[0-RTT      ] Ver(0x00000001), Src(0e0f), Dest(0a0b0c0d), PkNum(9), MAX_STREAM_DATA: (StreamID: 4, MaxStreamData: 1000)",
				r.toString());
	}

	/**
	 * Incremented by the session's notifyCongestion and reset at the start of congestionWindow.
	 */
	static int congestions;

	/**
	 * An in-flight packet of 1200 bytes, the datagram size that the window arithmetic below
	 * assumes.
	 */
	static SentPacket sent(long number, long time) {
		SentPacket p = new SentPacket();
		p.packetNumber = number;
		p.size = 1200;
		p.timeSent = time;
		p.inFlight = true;
		return p;
	}

	/** Sends the packets, then loses them. */
	static void lose(CongestionController cc, SentPacket... packets) {
		for (SentPacket p : packets)
			cc.onPacketSent(p.size);
		cc.onPacketsLost(new Vector<SentPacket>(java.util.Arrays.asList(packets)));
	}

	@Test
	public void congestionWindow() {
		QuicSession session = new QuicSession() {
			@Override
			public void notifyCongestion() {
				congestions++;
			}
		};
		congestions = 0;
		CongestionController cc = new CongestionController(session);
		// Starts at 12000, ten datagrams of 1200; the available window is the window minus bytes
		// in flight, so one send leaves 10800.
		assertEquals(12000, cc.getAvailableWindow());
		// Send times lie ahead of the clock and rise with each later loss; the count of three
		// notifications shows that each of the three losses was taken as a new congestion event.
		long t = System.currentTimeMillis() + 60000;
		cc.onPacketSent(1200);
		assertEquals(10800, cc.getAvailableWindow());
		// Slow start: the ack frees 1200 and grows the window by 1200, so 12000 + 1200 = 13200 is
		// available.
		cc.onPacketAcked(sent(1, t));
		assertEquals(13200, cc.getAvailableWindow());
		// While the session is app-limited an ack does not grow the window, so it stays at 13200.
		session.appLimited = true;
		cc.onPacketSent(1200);
		cc.onPacketAcked(sent(2, t));
		assertEquals(13200, cc.getAvailableWindow());
		session.appLimited = false;

		// A loss halves 13200 to 6600 and notifies the session once.
		lose(cc, sent(3, t));
		assertEquals(6600, cc.getAvailableWindow());
		assertEquals(1, congestions);
		// Congestion avoidance: one datagram more per acknowledged window.
		for (int i = 0; i < 6; i++) {
			cc.onPacketSent(1200);
			cc.onPacketAcked(sent(10 + i, t + 1000));
		}
		// Six acks cover 7200 bytes, at least the 6600 window, so the window grows by one datagram
		// to 7800.
		assertEquals(7800, cc.getAvailableWindow());
		// Five more acks cover 6000 bytes, less than 7800, so there is no growth.
		for (int i = 0; i < 5; i++) {
			cc.onPacketSent(1200);
			cc.onPacketAcked(sent(20 + i, t + 1000));
		}
		assertEquals(7800, cc.getAvailableWindow());
		lose(cc, sent(30, t + 2000));
		assertEquals(3900, cc.getAvailableWindow());
		// 7800 halved to 3900; halving again would give 1950, but the window stops at 2400.
		lose(cc, sent(31, t + 3000));
		assertEquals(2400, cc.getAvailableWindow());
		assertEquals(3, congestions);

		// Persistent congestion: contiguous losses spanning more than three PTOs (3 * 325 ms).
		CongestionController fresh = new CongestionController(session);
		// The RTT sample lives in the session, so both fresh controllers see it.
		session.getRttEstimator().addSample(100, 0);
		// Packets 10 and 12 leave a gap at 11, so they are not contiguous and only halve 12000 to
		// 6000.
		lose(fresh, sent(10, t), sent(12, t + 2000));
		assertEquals(6000, fresh.getAvailableWindow());
		fresh = new CongestionController(session);
		// Contiguous packets 10 and 11, sent 2000 ms apart, span more than 975 ms, so the window
		// collapses to 2400.
		lose(fresh, sent(10, t), sent(11, t + 2000));
		assertEquals(2400, fresh.getAvailableWindow());
	}
}
