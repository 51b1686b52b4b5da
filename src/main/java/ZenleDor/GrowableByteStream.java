package ZenleDor;

import java.io.IOException;
import java.io.InputStream;

/**
 * In-memory stream. Reads consume from position, and append adds bytes after the end of data.
 */
class GrowableByteStream extends InputStream {
  int position = 0;
  
  byte[] data = null;
  
  public GrowableByteStream(byte[] buffer) { this.data = buffer; }
  
  public void append(byte[] buffer, int offset, int length) {
    // Grows to exactly the needed size, keeping the existing bytes.
    int end = this.data.length;
    if (length > 0) {
      byte[] temp = new byte[this.data.length];
      System.arraycopy(this.data, 0, temp, 0, this.data.length);
      this.data = new byte[length + end];
      System.arraycopy(temp, 0, this.data, 0, temp.length);
    } 
    System.arraycopy(buffer, offset, this.data, end, length);
  }
  
  @Override
  public int read() {
    // Drop already consumed bytes once the read position passes 64 KB
    if (this.position > 65536) {
      // For example, position 70000 in 100000 bytes leaves 30000 bytes starting at position 0.
      byte[] newData = new byte[this.data.length - this.position];
      System.arraycopy(this.data, this.position, newData, 0, this.data.length - this.position);
      this.data = newData;
      this.position = 0;
    } 
    // Returns bytes as 0–255, and -1 once data is exhausted.
    return (this.position < this.data.length) ? (this.data[this.position++] & 0xFF) : -1;
  }
  
  @Override
  public int read(byte[] buff) throws IOException { return read(buff, 0, buff.length); }
  
  @Override
  public int read(byte[] buff, int pos, int len) throws IOException {
    int i = 0;
    int ch = -1;
    // Returns the count read, or -1 at the end. A null buff skips bytes instead of copying them.
    for (i = 0; i < len; i++) {
      ch = read();
      if (ch == -1)
        break; 
      if (buff != null)
        buff[pos + i] = (byte)ch; 
    } 
    return (i == 0 && len > 0) ? -1 : i;
  }
}
