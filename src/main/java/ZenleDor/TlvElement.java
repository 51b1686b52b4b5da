/*
 * Base type for tagged frames. fromTag maps a one-byte type code to a frame class and stores the
 * code in tag. parseAll reads a byte array as repeated type byte plus body until no bytes remain.
 * Subclasses override decodeBody and encodeBody; the base versions read and write nothing, and an
 * element built directly keeps tag -1.
 */
package ZenleDor;

import java.util.Vector;

class TlvElement
{
  protected int tag = -1;
  
  public int getTag()
  {
    return this.tag;
  }
  
  public boolean isPresent()
  {
    return true;
  }
  
  public void decodeBody(PacketBuffer p_buffer) {}
  
  public void encodeBody(PacketBuffer p_buffer) {}
  
  /**
   * Measures only the body by encoding it into a scratch buffer; the type byte is not counted.
   */
  public int size()
  {
    PacketBuffer temp = new PacketBuffer();
    encodeBody(temp);
    return temp.length();
  }
  
  public static TlvElement fromTag(int p_tag)
  {
    TlvElement elem = null;
    // Several codes share one class: 2–3, 8–15, 18–19 and 22–23. Each of those elements still gets
    // its own code in tag. Codes 28 and 29 also pass the code to the constructor.
    switch (p_tag)
    {
    case 0: 
      elem = new PaddingFrame();
      break;
    case 1: 
      elem = new PingMessage();
      break;
    case 2: 
    case 3: 
      elem = new AckFrame();
      break;
    case 4: 
      elem = new ResetStreamFrame();
      break;
    case 5: 
      elem = new StopSendingFrame();
      break;
    case 6: 
      elem = new CryptoFrame();
      break;
    case 7: 
      elem = new NewTokenFrame();
      break;
    case 8: 
    case 9: 
    case 10: 
    case 11: 
    case 12: 
    case 13: 
    case 14: 
    case 15: 
      elem = new StreamRecord();
      break;
    case 16: 
      elem = new MaxDataFrame();
      break;
    case 17: 
      elem = new MaxStreamDataFrame();
      break;
    case 18: 
    case 19: 
      elem = new MaxStreamsFrame();
      break;
    case 20: 
      elem = new DataBlockedFrame();
      break;
    case 21: 
      elem = new StreamDataBlockedFrame();
      break;
    case 22: 
    case 23: 
      elem = new StreamsBlockedFrame();
      break;
    case 24: 
      elem = new NewConnectionIdFrame();
      break;
    case 25: 
      elem = new RetireConnectionIdFrame();
      break;
    case 26: 
      elem = new PathChallengeFrame();
      break;
    case 27: 
      elem = new PathResponseFrame();
      break;
    case 28: 
      elem = new ConnectionCloseFrame(28);
      break;
    case 29: 
      elem = new ConnectionCloseFrame(29);
      break;
    case 30: 
      elem = new HandshakeDoneFrame();
      break;
    default: 
      // An unknown code yields a plain element whose decodeBody consumes nothing, so the next byte
      // is read as another type code.
      elem = new TlvElement();
    }
    elem.tag = p_tag;
    return elem;
  }
  
  public static Vector parseAll(byte[] p_bytes)
  {
    Vector rv = new Vector();
    PacketBuffer temp = new PacketBuffer(p_bytes);
    // Each decodeBody must consume exactly its own body, otherwise the next type byte is taken
    // from the wrong place.
    while (temp.remaining() > 0)
    {
      TlvElement elem = fromTag(temp.readByte());
      elem.decodeBody(temp);
      rv.add(elem);
    }
    return rv;
  }
}
