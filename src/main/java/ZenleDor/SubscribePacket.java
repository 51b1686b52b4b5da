/*
 * Builds and reads MQTT SUBSCRIBE packets. The topic filters arrive as one delimited string and
 * the QoS values as a comma list. The first toBytes call splits and validates them, expands a
 * single QoS to every topic, and writes the packet id, the MQTT 5 properties and each topic with
 * its options byte. readPayload skips the packet id and any MQTT 5 properties and keeps the bytes
 * that remain as the raw payload.
 */
package ZenleDor;

import java.util.Vector;

public class SubscribePacket extends MqttPacket {
	private String topicFilters;
	private String[] topics;
	private String delimiter;
	private String qosString;
	private int[] qos;
	private byte[] payload;
	private boolean isMqtt5;
	private boolean mqttV3;
	private int subscriptionId;
	private byte[] subscriptionOptions;

	public SubscribePacket(String topicFilters, String delimiter, String qos) {
		super(8);
		// SUBSCRIBE's fixed-header flags are 0010.
		setQos(1);
		this.topicFilters = topicFilters;
		this.delimiter = delimiter;
		this.qosString = qos;
		this.subscriptionOptions = Constants.EMPTY_BYTES;
	}

	/** MQTT 5, with a subscription identifier (0 for none) and an option byte per topic or none. */
	public SubscribePacket(String topicFilters, String delimiter, String qos, int subscriptionId, byte[] subscriptionOptions) {
		this(topicFilters, delimiter, qos);
		this.isMqtt5 = true;
		this.subscriptionId = subscriptionId;
		this.subscriptionOptions = subscriptionOptions;
	}

	public String getTopicFilter() {
		return topicFilters;
	}

	public String[] getTopics() {
		return topics;
	}

	public int[] getTopicQos() {
		return qos;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void readPayload(MqttPacket pkt) {
		int payloadLen = pkt.getRemainingLength();

		// skip the packet identifier
		pkt.readUnsignedShort();
		// payloadLen tracks the bytes still left of the remaining length.
		payloadLen -= 2;

		if (this.isMqtt5) {
			int lenPos = pkt.getPosition();
			int propLen = pkt.readRemainingLength();
			if (propLen > 0) {
				pkt.readBytes(propLen);
			}
			// Subtracts both the variable-length size field and the properties. A one-byte size
			// field announcing 3 bytes of properties takes off 4.
			payloadLen -= pkt.getPosition() - lenPos;
		}

		this.payload = pkt.readBytes(payloadLen);
	}

	public void read(MqttPacket pkt) {
		readPayload(pkt);
	}

	private String[] splitAndValidate(final String topicFilters, final String delimiter) {
		if ((topicFilters == null) || (topicFilters.length() == 0)) {
			throw new ProtocolException(503, "Must supply at least one topic filter.");
		}

		String[] topics = splitTopics(topicFilters, delimiter);
		for (int i = 0; i < topics.length; i++) {
			validateTopicFilter(topics[i]);
		}

		return topics;
	}

	private int[] parseQos(final String qos) {
		// Each entry must be 0, 1 or 2, so "1,2" gives {1,2} and "3" throws 505.
		String[] qosStrings = ByteUtils.split(qos, ",", true, false);
		int[] qosVals = new int[qosStrings.length];
		for (int i = 0; i < qosVals.length; i++) {
			qosVals[i] = ByteUtils.toInt(qosStrings[i]);
			if ((qosVals[i] > 2) || (qosVals[i] < 0)) {
				throw new ProtocolException(505, "Invalid QoS '" + qosVals[i] + "' in '" + qos + "'; must be 0, 1, or 2.");
			}
		}
		return qosVals;
	}

	private String[] splitTopics(String rawVal, final String delimiter) {
		Vector topics = new Vector();

		int iLoc = 0;
		while ((iLoc = rawVal.indexOf(delimiter)) >= 0) {
			if (iLoc > 0) {
				topics.add(rawVal.substring(0, iLoc));
				rawVal = rawVal.substring(iLoc);
			}
			rawVal = rawVal.substring(delimiter.length());
		}

		if (rawVal.length() > 0) {
			topics.add(rawVal);
		}

		return (String[]) topics.toArray(new String[0]);
	}

	private void validateTopicFilter(final String topicFilter) {
		int tflen = ByteUtils.toUtf8(topicFilter).length;
		// The length is counted in UTF-8 bytes, since an MQTT string carries a two-byte length.
		if ((tflen < 1) || (tflen > 65535)) {
			throw new ProtocolException(503, "Topic filter must be between '1' and '65535' characters long.");
		}

		if (topicFilter.contains("#")) {
			// "#" on its own is valid. Otherwise it must be the last character and follow '/', so
			// "a/#" passes while "a#", "#a" and "a/#/b" throw.
			if (topicFilter.length() == 1) {
				return;
			}

			int i = topicFilter.indexOf("#");
			if ((topicFilter.length() - 1 != i) || (topicFilter.charAt(i - 1) != '/')) {
				throw new ProtocolException(503, "Invalid usage of '#' wildcard in topic filter.");
			}

		}

		char[] ca = topicFilter.toCharArray();
		int caLen = ca.length;
		char last = '\000';
		char next = '\000';
		for (int i = 0; i < caLen; i++) {
			last = i - 1 >= 0 ? ca[(i - 1)] : '\000';
			next = i + 1 < caLen ? ca[(i + 1)] : '\000';

			// '+' must fill a whole level, with '/' or the string's end on both sides, so "+" and
			// "a/+/b" pass while "a+" throws.
			if ((ca[i] == '+') && (((last != '/') && (last != 0)) || ((next != '/') && (next != 0)))) {
				throw new ProtocolException(503, "Invalid usage of '+' wildcard in topic filter.");
			}
		}
	}

	@Override
	public byte[] toBytes() {
		// Check if packet already created
		if (getRemainingLength() < 0) {
			super.writeShort(getMessageId());

			// No subscription options for MQTT v3.
			boolean setOptions = !this.mqttV3;

			// Properties
			if (this.isMqtt5) {
				PacketBuffer props = new PacketBuffer();

				PropertyList propertyNames = new PropertyList();
				PropertyList propertyValues = new PropertyList();
				// The identifier property is written only when it is positive.
				if (this.subscriptionId > 0) {
					propertyNames.addString("SubscriptionIdentifier");
					propertyValues.addInt(this.subscriptionId);
				}

				PropertyEncoder.encode(props, propertyNames, propertyValues);

				super.writeBytes(props.toBytes());
			}

			// Payload
			this.topics = splitAndValidate(this.topicFilters, this.delimiter);
			this.qos = parseQos(this.qosString);

			// Three topics with "1" become {1,1,1}, while two topics with "0,1,2" throw 202.
			if ((setOptions) && (this.topics.length != this.qos.length)) {
				// A single QoS value applies to all topics
				if (this.qos.length != 1) {
					throw new ProtocolException(202, "Topic filter count must match requested topic QoS value count.");
				}

				int providedQos = this.qos[0];
				this.qos = new int[this.topics.length];
				for (int i = 0; i < this.topics.length; i++) {
					qos[i] = providedQos;
				}
			}

			if ((this.isMqtt5) && (setOptions) && (this.subscriptionOptions.length > 0)
					&& (this.subscriptionOptions.length != this.topics.length)) {
				// topics and options must be 1-1 correspondence
				throw new ProtocolException(202, "Subscription options count must match topic filters count.");
			}

			for (int i = 0; i < this.topics.length; i++) {
				super.writeString(this.topics[i]);
				if (!setOptions) {
					continue;
				}
				
				if (this.subscriptionOptions.length > i) {
					// If specified, determine options flags
					final byte option = this.subscriptionOptions[i];
					// The low two bits carry the QoS and are OR'd with the option flags, so QoS 1
					// with option 0x04 writes 0x05.
					super.writeByte((this.qos[i] & 0x03) | option);
				} else {
					super.writeByte(this.qos[i] & 0x03);
				}
			}
		}

		return super.toBytes();
	}
}
