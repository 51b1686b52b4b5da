/*
 * Builds and parses one application packet: a header byte carrying a key-phase bit, a fixed 8-byte
 * field held as the payload, then frames protected with keys from the shared CryptoState. decode
 * picks previous, current or newly rotated read keys from the packet number and key-phase bit.
 * When the peer's phase changes, it updates that state.
 */
package ZenleDor;

class AppPacket
  extends HeaderBase
{
  protected byte[] payload = Constants.EMPTY_BYTES;
  
  public AppPacket()
  {
    // The header starts at 0x40. encode ORs the current key phase into bit 2 (value 4), and
    // toString reads that bit back.
    this.header = 64;
  }
  
  @Override
  public int getType()
  {
    return 2;
  }
  
  public void setPayload(byte[] p_payload)
  {
    this.payload = p_payload;
  }
  
  @Override
  public void encode(PacketBuffer p_buffer, CryptoState p_crypto)
  {
    int start = p_buffer.position();
    this.header |= p_crypto.getKeyPhase() << 2;
    p_buffer.writeByte(this.header);
    p_buffer.writeBytes(this.payload);
    try
    {
      p_crypto.deriveKeys();
    }
    catch (Exception ex) {}
    writeFrames(p_buffer, start, p_crypto.getWriteKeys());
    
    // length counts every byte from the header byte through the last frame, so callers can advance
    // past the packet.
    this.length = (p_buffer.position() - start);
  }
  
  @Override
  public void decode(PacketBuffer p_buffer, CryptoState p_crypto)
  {
    int start = p_buffer.position();
    
    this.header = (p_buffer.readByte() & 0xFF);
    // Decoding always takes exactly 8 bytes here.
    this.payload = p_buffer.readBytes(8);
    try
    {
      p_crypto.deriveKeys();
    }
    catch (Exception e)
    {
      throw new ProtocolException("Failed to compute app keys: " + ProtocolException.describe(e));
    }
    QuicPacketProtector keys = p_crypto.getReadKeys();
    // The byte count still unread before unprotection; readFrames receives it together with start.
    int packetNumberOffset = p_buffer.remaining();
    try
    {
      unprotectHeader(p_buffer, start, keys);
      // Previous keys are kept only until their expiry; after that they are dropped and current
      // keys apply. Example: an update at packet 100 means packet 97 still opens with previous
      // keys. With no previous keys, a header bit of 1 against phase 0 rotates keys and records
      // this packet number as the switch point.
      if (p_crypto.hasPreviousKeys())
      {
        if (System.currentTimeMillis() >= p_crypto.getPreviousKeysExpiry()) {
          p_crypto.dropPreviousKeys();
        } else if (this.packetNumber < p_crypto.getKeyUpdatePacketNumber()) {
          keys = p_crypto.getPreviousKeys();
        }
      }
      else if ((this.header & 0x4) >> 2 != p_crypto.getKeyPhase())
      {
        p_crypto.rotateKeys();
        p_crypto.setKeyPhase(this.packetNumber, (this.header & 0x4) >> 2);
        keys = p_crypto.getReadKeys();
      }
      readFrames(p_buffer, start, packetNumberOffset, keys);
    }
    catch (Exception e)
    {
      throw new ProtocolException(e);
    }
    this.length = (p_buffer.position() - start);
  }
  
  @Override
  public String toString()
  {
    StringBuilder s = new StringBuilder();
    s.append("[APP        ] ");
    s.append("PkNum(" + this.packetNumber + ") ");
    s.append("KeyPhaseBit(" + ((this.header & 0x4) >> 2) + ")");
    appendFields(s);
    return s.toString();
  }
}
