/*
 * An inclusive span of long positions with left and right links, so that ranges can form a binary
 * tree.
 */
package ZenleDor;

class ByteRange {
   public long start;
   public long end;
   public ByteRange left;
   public ByteRange right;

   public ByteRange(long position) {
      this.start = -1L;
      this.end = -1L;
      this.left = null;
      this.right = null;
      this.start = position;
      this.end = position;
   }

   public ByteRange(long start, long end) {
      this.start = -1L;
      this.end = -1L;
      this.left = null;
      this.right = null;
      this.start = start;
      this.end = end;
   }

   public long length() {
      // Both ends count, so start 5 and end 9 give a length of 5.
      return this.end - this.start + 1L;
   }
}
