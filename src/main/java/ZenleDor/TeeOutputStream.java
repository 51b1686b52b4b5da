/*
 * Copies every byte written to an optional target stream and also passes it, with the label, to an
 * optional DigestUpdater; either may be null. flush and close reach only the target.
 */
package ZenleDor;

import java.io.IOException;
import java.io.OutputStream;

class TeeOutputStream extends OutputStream {
  private OutputStream target = null;
  private DigestUpdater updater = null;
  private String label = null;
  private byte[] singleByte = new byte[1];

  public TeeOutputStream(OutputStream target, DigestUpdater updater, String label) {
    this.updater = updater;
    this.label = label;
    this.target = target;
  }

  @Override
  public void write(int b) throws IOException {
    if (target != null)
      target.write(b);
    if (updater != null) {
      // Keeps only the low 8 bits, as OutputStream.write(int) requires, and reuses one single-byte
      // array for each call.
      this.singleByte[0] = (byte)(b & 255);
      updater.update(label, this.singleByte, 0, 1);
    }
  }

  @Override
  public void write(byte[] buffer) throws IOException { 
    // Delegates so the digest sees exactly what the three-argument write sends.
    write(buffer, 0, buffer.length);
  }

  @Override
  public void write(byte[] buffer, int offset, int length) throws IOException {
    if (target != null)
      target.write(buffer, offset, length);
    if (updater != null)
      updater.update(label, buffer, offset, length);
  }

  @Override
  public void flush() throws IOException {
    if (target != null)
      target.flush();
  }

  @Override
  public void close() throws IOException {
    if (target != null)
      target.close();
  }
}
