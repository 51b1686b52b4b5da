/*
 * Queues byte ranges as private copies called chunks and returns them in the order they were
 * written. write adds one chunk and raises size. readBytes walks the chunks from the head, takes
 * what it needs, and drops each chunk it empties. This keeps size equal to the number of unread
 * bytes.
 */
package ZenleDor;

class ByteQueue
{

    public ByteQueue()
    {
        buffer = new LinkedDeque();
        size = 0;
        scratch = new CopyingByteBuffer();
    }

    public int size()
    {
        return size;
    }

    /**
     * Returns up to length bytes, or fewer if fewer are queued. Example: with chunks of 3 and 4
     * bytes and length 5, the first chunk is removed and the second is left with offset 2.
     */
    public byte[] readBytes(int length)
    {
        int remainingLength = length;
        scratch.reset();
        for(LinkedDeque.Node n = buffer.getHead(); remainingLength > 0 && n != null;)
        {
            Chunk c = (Chunk)n.value;
            int chunkLength = Math.min(c.data.length - c.offset, remainingLength);
            scratch.appendRange(c.data, c.offset, c.offset + chunkLength);
            c.offset += chunkLength;
            remainingLength -= chunkLength;
            // A chunk that still has bytes left means the request is complete, so the loop stops
            // there.
            if(c.offset == c.data.length)
            {
                LinkedDeque.Node t = n;
                n = n.next;
                buffer.remove(t);
            } else
            {
                break;
            }
        }

        size -= scratch.length();
        // The scratch array is returned as it is only when its size equals length. Otherwise a
        // copy of exactly the gathered bytes is returned.
        return scratch.getBuffer().length == length ? scratch.getBuffer() : scratch.toByteArray();
    }

    public void write(byte buffer[], int offset, int length)
    {
        Chunk c = new Chunk();
        c.data = new byte[length];
        // Copying keeps later changes to the caller's array out of the queued data.
        System.arraycopy(buffer, offset, c.data, 0, length);
        this.buffer.add(c);
        size += length;
    }

    private LinkedDeque buffer;
    private int size;
    private CopyingByteBuffer scratch;

    class Chunk
    {

        public byte data[];
        public int offset;
    }

}
