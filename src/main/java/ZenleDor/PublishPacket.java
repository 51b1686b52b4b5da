package ZenleDor;

/**
 * A received PUBLISH packet; its reads start at the topic name.
 */
public class PublishPacket extends MqttPacket {
	public PublishPacket(byte[] bytes) {
		super(bytes);
	}
}
