/*
 * Decodes transfer-encoded content in stages. decompress runs input through the MIME parser and
 * optional base64 decoding, then feeds it to a StreamDecoder that is given this object as its
 * sink. Bytes reaching write are gathered in a 64 KB buffer and inflated in large chunks, and the
 * inflated output goes to the target as text or binary. finish must come last: it drains the
 * parser, inflates what is still buffered as the final data, and fails with code 447 when the
 * stream decoder has not finished.
 */
package ZenleDor;

class ContentDecoder implements DataSink {
  private DataTarget target = null;
  
  private StreamDecoder decoder = null;
  
  /**
   * Input bytes the stream decoder has not consumed yet; they are placed ahead of the next call's
   * data.
   */
  private byte[] pending = new byte[0];
  
  /**
   * Count of bytes held in buffer waiting to be inflated; it is unrelated to the length of
   * pending.
   */
  private int pendingLength = 0;
  
  private byte[] buffer = new byte[65536];
  
  private InflaterStream inflaterStream = new InflaterStream();
  
  private Base64Decoder base64Decoder = null;
  
  private MimeParser mimeParser = new MimeParser();
  
  private boolean binaryMode = false;
  
  ContentDecoder(DataTarget parent, String options, boolean binary) {
    this.target = parent;
    this.binaryMode = binary;
    this.decoder = new StreamDecoder(this);
    // Base64 decoding starts at once only when the options announce a base64 transfer encoding;
    // otherwise it can be switched on later, once the MIME parser reports it is in a body.
    if (options.toLowerCase().contains("content-transfer-encoding: base64"))
      this.base64Decoder = new Base64Decoder(); 
  }
  
  public int decompress(byte[] buffer, int start, int len) {
    try {
      if (this.mimeParser.process(buffer, start, len)) {
        // When the MIME parser yields output, that output replaces the raw input, and an empty
        // result ends the call with 0 consumed.
        buffer = this.mimeParser.getOutputData();
        start = this.mimeParser.getOutputOffset();
        len = this.mimeParser.getOutputLength();
        if (len == 0)
          return 0; 
        if (this.base64Decoder == null && this.mimeParser.isInBody())
          this.base64Decoder = new Base64Decoder(); 
      } 
      if (this.base64Decoder != null) {
        buffer = this.base64Decoder.decode(buffer, start, len);
        start = 0;
        len = buffer.length;
      } 
      byte[] temp = new byte[this.pending.length + len];
      System.arraycopy(this.pending, 0, temp, 0, this.pending.length);
      System.arraycopy(buffer, start, temp, this.pending.length, len);
      // Example: 10 pending bytes plus 20 new ones make a 30-byte array. If the decoder consumes
      // 25, the last 5 become the new pending bytes and 25 is returned.
      int read = this.decoder.decode(temp, 0);
      // Keep the bytes the decoder did not consume for the next call
      this.pending = new byte[temp.length - read];
      System.arraycopy(temp, read, this.pending, 0, temp.length - read);
      return read;
    } catch (Exception e) {
      // A protocol error with code 447 keeps that code. Any other failure is reported with code
      // 10501.
      if (e instanceof ProtocolException && ((ProtocolException)e).getCode() == 447)
        throw new TransferException(e, 447, "Missing data."); 
      throw new TransferException(e, 10501, "Decompression failed.");
    } 
  }
  
  @Override
  public void write(byte[] buffer, int pos, int len) {
    // New data stays in the 64 KB buffer until adding len bytes would reach its size. Then the
    // buffered and new bytes are inflated together and the buffer counts as empty again.
    if (this.pendingLength + len >= this.buffer.length) {
      byte[] temp = new byte[this.pendingLength + len];
      System.arraycopy(this.buffer, 0, temp, 0, this.pendingLength);
      System.arraycopy(buffer, pos, temp, this.pendingLength, len);
      flushChunk(temp, 0, temp.length, false);
      this.pendingLength = 0;
    } else {
      System.arraycopy(buffer, pos, this.buffer, this.pendingLength, len);
      this.pendingLength += len;
    } 
  }
  
  private void flushChunk(byte[] buffer, int pos, int len, boolean lastData) {
    this.inflaterStream.write(buffer, pos, len);
    byte[] buff = new byte[65536];
    int read;
    // Inflated output is drained in 64 KB pieces, and every piece carries the same lastData flag.
    while ((read = this.inflaterStream.read(buff, 0, buff.length)) > 0) {
      if (this.binaryMode) {
        this.target.writeBinary(buff, 0, read, lastData);
      } else {
        this.target.writeText(buff, 0, read, lastData);
      } 
    } 
  }
  
  public void finish() {
    // Data the MIME parser still holds is pushed through first, so its decoded bytes reach the
    // buffer before the final flush marks the data as last.
    byte[] tail = this.mimeParser.drainDecoded();
    if (tail != null)
      decompress(tail, 0, tail.length); 
    if (this.pendingLength > 0)
      flushChunk(this.buffer, 0, this.pendingLength, true); 
    if (!this.decoder.finished)
      throw new TransferException(447, "No more data."); 
    this.inflaterStream.close();
  }
}
