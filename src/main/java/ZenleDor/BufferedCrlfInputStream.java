/*
 * Buffers another stream in a 4096-byte array and, if asked, rewrites each LF not preceded by CR
 * as CRLF while refilling. Every read takes bytes from buf between pos and limit and calls fill
 * once that range is empty; fill leaving limit at zero means the source has ended. unread puts
 * bytes back ahead of whatever is still buffered, so later reads return them first.
 */
package ZenleDor;

import java.io.IOException;
import java.io.InputStream;

class BufferedCrlfInputStream extends InputStream
{
    private byte buf[];
    private int pos;
    private int limit;
    private InputStream source;
    /**
     * Set at construction; when true, fill reads at most 4095 bytes and performs the LF expansion.
     */
    private boolean convertCrlf;

    public BufferedCrlfInputStream(InputStream inputstream)
    {
        buf = new byte[4096];
        pos = 0;
        limit = 0;
        source = null;
        convertCrlf = false;
        source = inputstream;
    }

    public BufferedCrlfInputStream(InputStream inputstream, boolean convertCrlf)
    {
        this(inputstream);
        this.convertCrlf = convertCrlf;
    }

    @Override
    public int available()
        throws IOException
    {
        // Buffered bytes plus the source's estimate, with a negative sum clamped to zero.
        int i = (limit - pos) + source.available();
        if(i > 0)
            return i;
        else
            return 0;
    }

    @Override
    public int read(byte buffer[], int offset, int length)
        throws IOException
    {
        int total;
        int chunk;
        total = 0;
        chunk = 0;
        do
        {
            if(total >= length)
                break;
            if(pos >= limit)
            {
                fill();
                // When the source ends mid-request the bytes already copied are returned, and -1
                // only when nothing was copied: asking for 10 with 3 buffered and then end of data
                // gives 3, and the next call gives -1.
                if(limit == 0)
                    return total != 0 ? total : -1;
            }
            chunk = length - total;
            if(limit - pos < chunk)
                chunk = limit - pos;
            System.arraycopy(buf, pos, buffer, offset, chunk);
            pos += chunk;
            total += chunk;
            offset += chunk;
        } while(true);
        return total;
    }

    @Override
    public int read(byte buffer[])
        throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read()
        throws IOException
    {
        if(pos >= limit)
        {
            fill();
            // As the array reads, a single-byte read at end of data returns -1.
            if(limit == 0)
                return -1;
        }
        // Masking yields 0 to 255, so a byte of 0xFF is not confused with the -1 end marker.
        return buf[pos++] & 255;
    }

    @Override
    public void close()
        throws IOException
    {
        source.close();
    }

    public void unread(byte data[])
    {
        // Example: unreading 5 bytes with 100 still buffered gives a 4096-byte array with pos 0
        // and limit 105; the array never drops below 4096, so fill's full-size reads still fit.
        int i = (data.length + limit) - pos;
        byte merged[] = new byte[i > 4096 ? i : 4096];
        System.arraycopy(data, 0, merged, 0, data.length);
        System.arraycopy(buf, pos, merged, data.length, limit - pos);
        buf = merged;
        pos = 0;
        limit = i;
    }

    private void fill()
        throws IOException
    {
        if(convertCrlf)
        {
            limit = 0;
            pos = 0;
            // One byte of the buffer is held back so the extra read below has room.
            limit = source.read(buf, pos, 4095);
            if(limit < 0)
                limit = 0;
            if(limit > 0)
            {
                // a trailing CR pulls in one more byte so a CRLF pair is not split
                if(buf[limit - 1] == 13 && source.read(buf, limit, 1) == 1)
                    limit++;
                // every bare LF is expanded to CRLF
                ByteAccumulator byteaccumulator = new ByteAccumulator(limit);
                int i = 0;
                for(int j = 0; j < limit; j++)
                    if(buf[j] == 10 && (j == 0 || j > 0 && buf[j - 1] != 13))
                    {
                        // Copies the bytes between the previous LF and this one, then adds CRLF;
                        // for "a\nb" this gives "a" and CRLF, and the tail "b" is added after the
                        // loop.
                        byteaccumulator.appendRange(buf, i, j);
                        byteaccumulator.append("\r\n");
                        i = j + 1;
                    }

                if(i < limit)
                    byteaccumulator.appendRange(buf, i, limit);
                // An expansion larger than 4096 bytes replaces buf with the accumulator's array
                // instead of being copied back.
                if(byteaccumulator.size() <= 4096)
                    System.arraycopy(byteaccumulator.getBuffer(), 0, buf, 0, byteaccumulator.size());
                else
                    buf = byteaccumulator.getBuffer();
                limit = byteaccumulator.size();
            }
        } else
        {
            limit = 0;
            pos = 0;
            limit = source.read(buf, pos, 4096);
            if(limit < 0)
                limit = 0;
        }
    }
}
