package ZenleDor;

import java.util.Arrays;
import java.util.Vector;

/**
 * Reads a CMS ContentInfo as its bytes arrive, as far as an enveloped message's recipients and the
 * type and algorithm of its encrypted content. parse gives the offset it got to; the bytes from
 * there come again, with more after them, on the next call. Lengths may be definite or not (BER).
 */
class CmsParser {
	/** The content: an EnvelopedContent once the type says enveloped-data or authEnveloped-data. */
	static class ContentInfo {
		Object content;
	}

	/** A value: its tag, its bytes and, for an object id, its dotted text. */
	static class Field {
		int tag;
		byte[] bytes = Constants.EMPTY_BYTES;
		String id = "";
	}

	/** The RecipientEntries; complete once the encrypted content's type and algorithm are read too. */
	static class RecipientList extends Vector {
		boolean complete;
	}

	static class EncryptedContentInfo {
		Field contentType = new Field();
		Algorithm algorithm = new Algorithm();
	}

	/** An algorithm id; frameCodec holds its parameters when it has any. */
	static class Algorithm {
		Field oid = new Field();
		FrameCodec frameCodec = new IvFrameCodec();
	}

	/** A subject key id or an issuer; the one not taken stays empty. */
	static class RecipientId {
		Field subjectKeyId = new Field();
		Issuer issuer = new Issuer();
	}

	static class Issuer {
		/** The relative names, each an AttributeSet of Attributes. */
		AttributeSet name = new AttributeSet();
	}

	ContentInfo contentInfo = new ContentInfo();
	/** 0 ContentInfo, 1 its type, 2 [0], 3 EnvelopedData, 4 version, 5 originator or recipients' SET, 6 recipients,
	 * 7 EncryptedContentInfo, 8 its type, 9 its algorithm, 10 done. */
	private int state;
	/** Bytes of the recipients' SET still to read, -1 when its length is not given. */
	private int remaining;

	public int parse(byte[] data, int offset) {
		while (state < 10) {
			if (state == 6 && remaining == 0) {
				state = 7;
				continue;
			}
			int[] h = header(data, offset);
			if (h == null) {
				return offset;
			}
			int tag = data[offset] & 0xff;
			if (state == 0 || state == 2 || state == 3 || state == 7 || (state == 5 && tag != 0xa0) || (state == 6 && tag == 0)) {
				// into a SEQUENCE, [0] or SET, or past the end of the recipients' SET
				remaining = h[1];
				offset = h[0];
				state = state == 6 ? 7 : state + 1;
				continue;
			}
			int end = end(data, offset);
			if (end < 0) {
				return offset;
			}
			EnvelopedContent envelope = (EnvelopedContent) contentInfo.content;
			if (state == 1) {
				String type = field(data, offset).id;
				if (type.equals("1.2.840.113549.1.7.3") || type.equals("1.2.840.113549.1.9.16.1.23")) {
					contentInfo.content = new EnvelopedContent();
				} else {
					state = 9;
				}
			} else if (state == 6) {
				if (tag == 0x30) {
					envelope.recipientInfos.add(recipient(data, offset));
				}
				if (remaining > 0) {
					remaining -= end - offset;
				}
			} else if (state == 8) {
				envelope.encryptedContent.contentType = field(data, offset);
			} else if (state == 9) {
				Vector<Integer> parts = children(data, offset);
				envelope.encryptedContent.algorithm.oid = field(data, parts.get(0));
				if (parts.size() > 1) {
					envelope.encryptedContent.algorithm.frameCodec.decode(data, parts.get(1));
				}
				envelope.recipientInfos.complete = true;
			}
			if (state != 5 && state != 6) {
				state++;
			}
			offset = end;
		}
		return offset;
	}

	/** A KeyTransRecipientInfo: version, rid, key encryption algorithm, encrypted key. */
	private static RecipientEntry recipient(byte[] data, int offset) {
		RecipientEntry entry = new RecipientEntry();
		Vector<Integer> parts = children(data, offset);
		int rid = parts.get(1);
		if ((data[rid] & 0xff) == 0x80) {
			entry.recipientId.subjectKeyId = field(data, rid);
		} else {
			for (int rdn : children(data, children(data, rid).get(0))) {
				AttributeSet set = new AttributeSet();
				for (int pair : children(data, rdn)) {
					Attribute attribute = new Attribute();
					attribute.oid = field(data, children(data, pair).get(0));
					attribute.value = field(data, children(data, pair).get(1));
					set.attributes.add(attribute);
				}
				entry.recipientId.issuer.name.attributes.add(set);
			}
		}
		entry.keyWrap = field(data, parts.get(3));
		return entry;
	}

	private static Field field(byte[] data, int offset) {
		Field field = new Field();
		int[] h = header(data, offset);
		field.tag = data[offset] & 0xff;
		field.bytes = Arrays.copyOfRange(data, h[0], h[0] + h[1]);
		if (field.tag == 6) {
			OidField oid = new OidField();
			oid.decode(data, offset);
			field.id = oid.oid;
		}
		return field;
	}

	/** The offsets of the elements inside the whole element at offset. */
	private static Vector<Integer> children(byte[] data, int offset) {
		int[] h = header(data, offset);
		int stop = h[1] >= 0 ? h[0] + h[1] : end(data, offset) - 2;
		Vector<Integer> parts = new Vector<>();
		for (int at = h[0]; at < stop; at = end(data, at)) {
			parts.add(at);
		}
		return parts;
	}

	/** Where the content of the element at offset starts, and its length (-1 when not given); null while cut short. */
	private static int[] header(byte[] data, int offset) {
		if (offset + 2 > data.length) {
			return null;
		}
		int length = data[offset + 1] & 0xff;
		int at = offset + 2;
		if (length == 0x80) {
			return new int[] { at, -1 };
		}
		if (length > 0x80) {
			int n = length & 0x7f;
			if (at + n > data.length) {
				return null;
			}
			for (length = 0; n > 0; n--) {
				length = length << 8 | data[at++] & 0xff;
			}
		}
		return new int[] { at, length };
	}

	/** The end of the element at offset, -1 while it is cut short. */
	private static int end(byte[] data, int offset) {
		int[] h = header(data, offset);
		if (h == null) {
			return -1;
		}
		if (h[1] >= 0) {
			return h[0] + h[1] <= data.length ? h[0] + h[1] : -1;
		}
		int at = h[0];
		while (at >= 0 && at + 2 <= data.length && (data[at] != 0 || data[at + 1] != 0)) {
			at = end(data, at);
		}
		return at >= 0 && at + 2 <= data.length ? at + 2 : -1;
	}
}
