/*
 * Builds and parses MQTT control packets held in a PacketBuffer: a fixed header byte (type in the
 * high nibble, flags in the low), a variable-length remaining-length field, then the body. Parsed
 * packets read their header in the constructor and leave the cursor at the variable header. Built
 * packets start with the header byte only: callers append the body with the write methods, and
 * toBytes inserts the encoded length once. parsePacket pulls whole packets off a ByteAccumulator.
 */
package ZenleDor;

public class MqttPacket extends AbstractMessage
{
  private PacketBuffer buffer = null;

  private int packetType = 0;
  private int flags = 0;
  /**
   * -1 marks a built packet whose length field has not been inserted yet.
   */
  private int remainingLength = -1;
  private int remainingLengthSize = 0;
  private int messageId = -1;

  public MqttPacket(byte[] bytes)
  {
    buffer = new PacketBuffer(bytes);
    // The high nibble is the type and the low nibble the flags: 0x32 gives type 3 (PUBLISH) and
    // flags 2, that is QoS 1.
    packetType = ((bytes[0] & 0xF0) >> 4);
    flags = (bytes[0] & 0xF);
    int[] sizeWrapper = new int[1];
    remainingLength = peekRemainingLength(bytes, sizeWrapper);
    remainingLengthSize = sizeWrapper[0];
    seekToPayload();
    // These types (PUBACK, PUBREC, PUBREL, PUBCOMP, SUBACK, UNSUBACK) carry a message ID. It is
    // read, then the cursor is moved back, so later reads see the ID again.
    if ((packetType == 4) || (packetType == 5) || (packetType == 6) || (packetType == 7) || (packetType == 9) || (packetType == 11))
    {
      messageId = readUnsignedShort();
      seekToPayload();
    }
  }

  public MqttPacket(int packetType)
  {
    this.packetType = packetType;
    flags = 0;
    remainingLength = -1;
    remainingLengthSize = 0;
    buffer = new PacketBuffer();
    buffer.writeByte((this.packetType << 4 | flags) & 0xFF);
  }

  public int getPacketType()
  {
    return packetType;
  }

  public boolean isDup()
  {
    return (flags & 0x8) != 0;
  }

  public boolean isRetain()
  {
    return (flags & 0x1) != 0;
  }

  public int getQos()
  {
    return (flags & 0x6) >> 1;
  }

  public int getRemainingLength()
  {
    return remainingLength;
  }

  public int getMessageId()
  {
    return messageId;
  }

  public void setDup(boolean dup)
  {
    if (dup)
      flags |= 8;
    else
      flags &= -9;
    // Each flag setter rewrites byte 0 at once, keeping the header in step with flags.
    buffer.setByte(0, (packetType << 4 | flags) & 0xFF);
  }

  public void setRetain(boolean retain)
  {
    if (retain)
      flags |= 1;
    else
      flags &= -2;
    buffer.setByte(0, (packetType << 4 | flags) & 0xFF);
  }

  public void setQos(int qos)
  {
    // -7 clears bits 1–2 before the new QoS is shifted in.
    flags &= -7;
    if (qos > 0)
      flags |= qos << 1;
    buffer.setByte(0, (packetType << 4 | flags) & 0xFF);
  }

  public void setMessageId(int messageId)
  {
    this.messageId = messageId;
  }

  public void writeBytes(byte[] buffer)
  {
    this.buffer.writeBytes(buffer);
  }

  public void writeString(String value)
  {
    byte[] stringBytes = ByteUtils.getBytes(value);
    buffer.writeShort(stringBytes.length);
    buffer.writeBytes(stringBytes);
  }

  public void writeByte(int value)
  {
    buffer.writeByte(value);
  }

  public void writeShort(int value)
  {
    buffer.writeShort(value);
  }

  public byte[] toBytes()
  {
    // The length is computed only on the first call; bytes written after that are not counted in
    // it.
    if (remainingLength < 0) {
      updateRemainingLength();
    }
    return buffer.toByteArray();
  }

  public void seekToPayload()
  {
    buffer.seek(remainingLengthSize + 1);
  }

  public byte readByte()
  {
    return buffer.readByte();
  }

  public String readString()
  {
    int len = readUnsignedShort();
    return ByteUtils.getString(buffer.readBytes(len));
  }

  public int readUnsignedShort()
  {
    return buffer.readShort() & 0xFFFF;
  }

  public byte[] readBytes(int length)
  {
    return buffer.readBytes(length);
  }

  public int getPosition()
  {
    return buffer.position;
  }

  public int readRemainingLength()
  {
    return decodeRemainingLength(buffer, null);
  }

  /**
   * Reads from the buffer's current position, 7 bits per byte, least significant first, stopping
   * when bit 0x80 is clear or after four bytes. For example, 0xC1 0x02 decodes as 65 + 2×128 =
   * 321.
   */
  public static int decodeRemainingLength(PacketBuffer buf, int[] size)
  {
    int multiplier = 1;
    int value = 0;
    int sizeCount = 0;
    byte digit;
    do {
      digit = buf.readByte();
      sizeCount++;
      value += (digit & 0x7F) * multiplier;
      multiplier *= 128;
    }
    while (((digit & 0x80) != 0) && (sizeCount < 4));
    if (size != null) {
      size[0] = sizeCount;
    }
    return value;
  }

  public static String packetTypeName(int type)
  {
    if ((type < 1) || (type > 14)) {
      return "UNKNOWN";
    }
    return packetTypeNames[type];
  }

  public static MqttPacket parsePacket(ByteAccumulator buf)
  {
    if (buf.length() < 2)
    {
      return null;
    }

    // At most five bytes are needed: one header byte plus up to four length bytes.
    int bytesToPeek = buf.length() > 5 ? 5 : buf.length();
    byte[] header = bytesToPeek == buf.length() ? buf.toByteArray() : buf.getBytes(0, bytesToPeek);

    int[] sizeCount = new int[1];
    int remainingLength = peekRemainingLength(header, sizeCount);
    // -1 means the length field is incomplete, so the caller waits for more bytes.
    if (remainingLength == -1) {
      return null;
    }

    // Total size is the header byte, the length bytes and the body; nothing is removed until the
    // whole packet has arrived.
    int messageLength = 1 + sizeCount[0] + remainingLength;
    if (messageLength > buf.length()) {
      return null;
    }
    int packetType = header[0] >> 4;
    MqttPacket msg = packetType == 3 ? new PublishPacket(buf.getBytes(0, messageLength)) : new MqttPacket(buf.getBytes(0, messageLength));

    buf.remove(0, messageLength);
    return msg;
  }

  /**
   * Starts at index 1, after the header byte, and returns -1 if the bytes run out or a fifth
   * length byte would be needed.
   */
  private static int peekRemainingLength(byte[] buf, int[] size)
  {
    int multiplier = 1;
    int value = 0;
    int sizeCount = 1;
    byte digit;
    do
    {
      if ((sizeCount >= buf.length) || (sizeCount > 4)) {
        return -1;
      }
      digit = buf[(sizeCount++)];
      value += (digit & 0x7F) * multiplier;
      multiplier *= 128;
    }
    while ((digit & 0x80) != 0);
    if (size != null) {
      size[0] = (sizeCount - 1);
    }
    return value;
  }

  protected void updateRemainingLength()
  {
    // This relies on the buffer holding only the header byte and the body, so length = size − 1.
    remainingLength = (buffer.length() - 1);
    byte header = buffer.getByte(0);
    byte[] body = buffer.getBytes(1, remainingLength);

    remainingLengthSize = 0;
    // Encodes 321 as 65|0x80 and then 2, giving 0xC1 0x02.
    long x = remainingLength;
    byte[] temp = new byte[4];
    do {
      byte digit = (byte)(x % 128L);
      x /= 128L;

      if (x > 0L) {
        digit = (byte)(digit | 0x80);
      }
      temp[(remainingLengthSize++)] = digit;
    }
    while ((x > 0L) && (remainingLengthSize < 4));

    // The buffer is rebuilt as header, length bytes, then body.
    buffer.clear();
    buffer.append(header);
    buffer.writeBytes(temp, 0, remainingLengthSize);
    buffer.writeBytes(body);
  }

  private static final String[] packetTypeNames = { "", "CONNECT", "CONNACK", "PUBLISH", "PUBACK", "PUBREC", "PUBREL", "PUBCOMP", "SUBSCRIBE", "SUBACK", "UNSUBSCRIBE", "UNSUBACK", "PINGREQ", "PINGRESP", "DISCONNECT" };
}
