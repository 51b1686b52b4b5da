package ZenleDor;

/**
 * Joins byte segments that may arrive out of order into one contiguous stream. offset is the
 * position of the next expected byte.
 */
class SegmentBuffer implements WritableSegment {

  private long offset = 0;
  private SegmentList segments = new SegmentList();
  private byte[] data = null;

  public SegmentBuffer() {}

  /** A page of the pool (SegmentPool.take); the pool, column names and size are not kept. */
  public SegmentBuffer(SegmentPool pool, String[] names, int size) {}

  /**
   * Returns the offset of the buffer.
   */
  public long getOffset() {
    return offset;
  }

  /**
   * Returns the byte array built by adding segments to the buffer.
   */
  public byte[] getData() {
    return data;
  }

  /**
   * Adds a byte segment to the buffer.
   *
   * @param offset The offset of the data.
   * @param segment The byte array being added to the buffer.
   * @return Returns -1 if the segment only holds bytes already written, 0 if new data is available from getData(), or 1 if the segment is out of order and was cached.
   */
  public int addSegment(long offset, byte[] segment) {
    // This is cleared on every call, so getData only holds bytes after a 0 return.
    data = null;
    long startVal = offset, endVal = offset + segment.length;
    // Segment is previous information; exit without writing anything.
    if (startVal + segment.length <= this.offset) {
      // For example, at offset 100 a 10-byte segment at 90 ends at 100 and is dropped.
      return -1;
    }

    // If the start value is within the stream offset, reduce the segment to the new information
    if (startVal < this.offset) {
      // For example, at offset 100 a 20-byte segment at 90 keeps its last 10 bytes from 100, and
      // endVal stays 110.
      int delta = (int) (this.offset - startVal);
      startVal += delta;
      segment = ByteUtils.copyRange(segment, delta, segment.length - delta);
    }

    // If the start matches the current offset, check the offsets of cached data.
    if (startVal == this.offset) {
      // Append cached segments only when the first one starts at or before the current end of data
      if (segments.isEmpty() || ((Segment) segments.getHead().value).start > endVal) {
        // A cached head starting exactly at endVal goes to the merge branch instead.
        this.offset += segment.length;
        this.data = segment;
        return 0;
      } else {
        CopyingByteBuffer bb = new CopyingByteBuffer();
        bb.append(segment);
        long lastOffset = endVal;
        LinkedDeque.Node node = segments.getHead();
        Segment part;
        // This reads from the head, so the list must be ordered by start. Cached segments wholly
        // behind lastOffset are passed over and then removed.
        while (node != null) { // append cached segments until one starts after the current end of the buffer.
          part = (Segment) node.value;
          if (lastOffset < part.start) {
            break; // exit the loop
          } else if (lastOffset >= part.start && lastOffset < part.getEnd()) {
            int off = (int) (lastOffset - part.start);
            bb.append(part.bytes, off, part.bytes.length);
            lastOffset = part.getEnd();
          }
          node = node.next;
        }
        if (node != null) {
          segments.removeUntil(node); // remove the segments before the first one not reached
        } else {
          segments.clear(); // nothing left in the list, clear it out.
        }
        this.offset = lastOffset;
        data = bb.toByteArray();
        return 0;
      }
    } else {
      // The segment is cached by its start offset until the gap before it is filled.
      Segment part = new Segment(startVal, segment);
      segments.add(startVal, part);
    }
    return 1;
  }

  public void reset() {
    offset = 0;
    segments.clear();
    data = null;
  }

  //****************************************************************************
  //**  Segment
  //****************************************************************************
  /**
   *  A chunk of data in the buffer
   */
  class Segment {
    public long start = 0;
    public byte[] bytes = null;

    public Segment(long start, byte[] bytes) {
      this.start = start;
      this.bytes = bytes;
    }

    public long getEnd() {
      return start + (bytes == null ? 0 : bytes.length);
    }
  }
}
