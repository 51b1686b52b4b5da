/*
 * Decompresses DEFLATE data incrementally: setInput hands compressed bytes to a BitInput, and
 * inflate copies decoded bytes out of a 32768-byte OutputWindow, calling decodeBlock whenever the
 * window runs dry. decodeBlock walks blockState through block headers, stored-block lengths,
 * dynamic Huffman headers read by DynamicDecoder and Huffman-coded data, while decodeBlockData
 * keeps codeState for the steps of one literal or length/distance pair. When bits run out a step
 * returns false with its state kept, so calling again after more input resumes at the same point.
 * inflateAll wraps setInput and repeated inflate calls for one whole buffer.
 */
package ZenleDor;

public class DeflateInflater
{

    // 10: literal/length code, 11: length extra bits, 12: distance code, 13: distance extra bits
    int codeState;
    /**
     * Each instance fills its own tables through initTables.
     */
    protected int[] lengthBase = new int[29];
    /**
     * Indexed like lengthBase by length symbol minus 257; the value read from that many extra bits
     * is added to the base.
     */
    protected int[] lengthExtraBits = new int[29];
    /**
     * Indexed by distance code; initTables fills only the first 30 of the 32 slots.
     */
    protected int[] distanceBase = new int[32];
    protected int[] distanceExtraBits = new int[32];
    /**
     * Count of extra bits still owed for the current length or distance, kept in a field so a step
     * starved of input can resume.
     */
    int extraBits;
    int matchLength;
    int matchDistance;
    int storedLength;
    protected BitInput bitInput;
    protected OutputWindow outputWindow;
    // 0: block header, 1-3: stored block, 6: dynamic header, 7: done, 8: huffman data
    protected int blockState;
    /**
     * Set from the low header bit; the next visit to state 0 then moves to state 7 instead of
     * reading another header.
     */
    private boolean lastBlock;
    /**
     * totalIn counts every byte passed to setInput, and totalOut every byte inflate copies out.
     */
    protected int totalIn;
    protected int totalOut;
    private DynamicDecoder dynamicDecoder;
    private HuffmanTree literalTree;
    private HuffmanTree distanceTree;

    public DeflateInflater()
    {
        extraBits = 0;
        matchLength = 0;
        matchDistance = 0;
        storedLength = 0;
        lastBlock = false;
        initTables();
        totalIn = 0;
        totalOut = 0;
        bitInput = new BitInput();
        outputWindow = new OutputWindow(32768);
        blockState = 0;
    }

    public boolean finished()
    {
        // True only when the final block has ended and the caller has drained every decoded byte.
        return blockState == 7 && outputWindow.getAvailable() == 0;
    }

    public int available()
    {
        return outputWindow.getAvailable();
    }

    public boolean needsInput()
    {
        return bitInput.needsInput();
    }

    private boolean decodeBlockData()
    {
        // Decoding goes on only while at least 258 bytes are free, the longest possible match, so
        // one literal or match can never overflow the window.
        int free = outputWindow.getFreeSpace();
        while (free >= 258)
        {
            switch (codeState)
            {
            case 10:
                {
                    int symbol;
                    // Symbols 0 to 255 are literals with no bits above 0xff and are written
                    // directly; -1 (out of bits), 256 (end of block) and 257 upward (lengths) all
                    // leave the loop.
                    while (((symbol = literalTree.getSymbol(bitInput)) & ~0xff) == 0)
                    {
                        outputWindow.write(symbol);
                        // Returning once fewer than 258 bytes are free lets the caller drain the
                        // window before more symbols are decoded.
                        if (--free < 258)
                            return true;
                    }
                    if (symbol == -1)
                        return false;
                    if (symbol == 256)
                    {
                        blockState = 0;
                        return true;
                    }
                    // Example: symbol 265 maps to index 8, base 11 with 1 extra bit, so the match
                    // length is 11 or 12.
                    matchLength = lengthBase[symbol - 257];
                    extraBits = lengthExtraBits[symbol - 257];
                    codeState = 11;
                }
                // fall through

            case 11:
                if (extraBits > 0)
                {
                    // peekBits is negative when too few bits are buffered; bits are dropped only
                    // after a value is read, so the step is retried in state 11.
                    int bits = bitInput.peekBits(extraBits);
                    if (bits < 0)
                        return false;
                    matchLength = matchLength + bits;
                    bitInput.dropBits(extraBits);
                }
                codeState = 12;
                // fall through

            case 12:
                {
                    int distanceSymbol = distanceTree.getSymbol(bitInput);
                    if (distanceSymbol == -1)
                        return false;
                    matchDistance = distanceBase[distanceSymbol];
                    extraBits = distanceExtraBits[distanceSymbol];
                    codeState = 13;
                    // Breaks out to the distance extra-bit step below, which state 13 also reaches
                    // when resuming.
                    break;
                }

            case 13:
                break;

            default:
                continue;
            }
            // A match that does not fit waits in state 13, its distance extra bits still unread,
            // until the window is drained.
            if (matchLength > free)
                return true;
            if (extraBits > 0)
            {
                int bits = bitInput.peekBits(extraBits);
                if (bits < 0)
                    return false;
                // Example: distance code 4 has base 5 and 1 extra bit, giving a distance of 5 or
                // 6.
                matchDistance = matchDistance + bits;
                bitInput.dropBits(extraBits);
            }
            outputWindow.repeat(matchLength, matchDistance);
            free -= matchLength;
            codeState = 10;
        }
        return true;
    }

    /**
     * Runs one step of the block state machine, returning true when it made progress and false
     * when input is short or the stream is done. Any exception raised inside, including the
     * ProtocolExceptions thrown here, is replaced by a ProtocolException 101 with a generic
     * message.
     */
    protected boolean decodeBlock()
        throws ProtocolException
    {
        try
        {
            switch (blockState)
            {
            case 0:
                {
                    if (lastBlock)
                    {
                        blockState = 7;
                        return false;
                    }
                    // The low bit is the final-block flag and the upper two bits the type: 0
                    // stored, 1 fixed Huffman, 2 dynamic, with 3 rejected; header 3 therefore
                    // means a final fixed-Huffman block.
                    int header = bitInput.getBits(3);
                    if (header == -1)
                        return false;
                    lastBlock = (header & 1) == 1;
                    switch (header >> 1)
                    {
                    case 1:
                        literalTree = HuffmanTree.createLiteralTree();
                        distanceTree = HuffmanTree.createDistanceTree();
                        codeState = 10;
                        blockState = 8;
                        return true;

                    case 2:
                        blockState = 6;
                        dynamicDecoder = new DynamicDecoder();
                        return true;

                    case 0:
                        // Stored data is read from a byte boundary, so the bit reader is aligned
                        // before the 16-bit length.
                        bitInput.skipToByteBoundary();
                        blockState = 1;
                        return true;
                    }
                    throw new ProtocolException(101, "Unknown block type.");
                }

            case 1:
                // getBits gives -1 when input is short; blockState stays 1 so the length is read
                // again on the next call.
                storedLength = bitInput.getBits(16);
                if (storedLength == -1)
                    return false;
                blockState = 2;
                // fall through

            case 2:
                {
                    int complement = bitInput.getBits(16);
                    if (complement == -1)
                        return false;
                    // The second 16-bit value must be the ones' complement of the length: length 5
                    // (0x0005) needs 0xFFFA.
                    if (complement != (storedLength ^ 0xffff))
                        throw new ProtocolException(101, "Bad length.");
                    blockState = 3;
                    break;
                }

            case 3:
                break;

            case 6:
                // The trees are built only once decode reports the whole header read; until then
                // the state stays 6.
                if (!dynamicDecoder.decode(bitInput))
                    return false;
                literalTree = dynamicDecoder.buildLiteralTree();
                distanceTree = dynamicDecoder.buildDistanceTree();
                blockState = 8;
                codeState = 10;
                // fall through

            case 8:
                return decodeBlockData();

            case 7:
                return false;

            default:
                throw new ProtocolException(199, "End of case statement!");
            }
            // copy the bytes of a stored block
            int copied = outputWindow.copyStored(bitInput, storedLength);
            // At zero the next block header is read; otherwise the result is true only while
            // buffered input remains.
            storedLength -= copied;
            if (storedLength == 0)
            {
                blockState = 0;
                return true;
            }
            return !bitInput.needsInput();
        }
        catch(Exception e)
        {
            throw new ProtocolException(101, "Error decoding compressed data.");
        }
    }

    public void setInput(byte input[], int offset, int length)
        throws ProtocolException
    {
        bitInput.setInput(input, offset, length);
        totalIn += length;
    }

    /**
     * Copies pending output first and decodes further blocks only as needed; a length of zero or
     * less throws, and the result may be 0 when no input is left.
     */
    public int inflate(byte buffer[], int offset, int length)
        throws ProtocolException
    {
        int total = 0;
        if (length <= 0)
            throw new ProtocolException(199, "Can't inflate <= 0 bytes of input!");
        do
        {
            int copied = outputWindow.copyOutput(buffer, offset, length);
            offset += copied;
            total += copied;
            totalOut += copied;
            length -= copied;
            if (length == 0)
            {
                // After a full request, decoding goes on until output is waiting or no step makes
                // progress, so available() and finished() reflect the stream's next state.
                for (; outputWindow.getAvailable() <= 0 && decodeBlock(); )
                    ;
                return total;
            }
            if (!decodeBlock() && outputWindow.getAvailable() <= 0)
                break;
        } while (true);
        return total;
    }

    /**
     * Decodes in 4096-byte chunks, appending each to a new array grown by that chunk, and repeats
     * while the window still holds output; 10000 decoded bytes come as chunks of 4096, 4096 and
     * 1808.
     */
    public byte[] inflateAll(byte input[], int offset, int length)
        throws ProtocolException
    {
        setInput(input, offset, length);
        int count = 0;
        byte result[] = new byte[0];
        byte chunk[] = new byte[4096];
        do
        {
            count = inflate(chunk, 0, chunk.length);
            if (count > 0)
            {
                byte grown[] = new byte[result.length + count];
                System.arraycopy(chunk, 0, grown, result.length, count);
                if (result.length > 0)
                    System.arraycopy(result, 0, grown, 0, result.length);
                result = grown;
            }
        } while (available() > 0);
        return result;
    }

    public int availableInput()
    {
        return bitInput.availableBytes();
    }

    public byte[] getRemainingInput()
    {
        // The count from availableBytes is taken before the reader is aligned with
        // skipToByteBoundary, then that many bytes are copied.
        byte remaining[] = new byte[bitInput.availableBytes()];
        bitInput.skipToByteBoundary();
        bitInput.copyBytes(remaining, 0, remaining.length);
        return remaining;
    }

    public byte[] takeInput(int count)
    {
        // Asking for more than is buffered returns only what is available.
        if (count > availableInput())
            count = availableInput();
        byte bytes[] = new byte[count];
        bitInput.skipToByteBoundary();
        bitInput.copyBytes(bytes, 0, bytes.length);
        return bytes;
    }

    public void reportEndedEarly()
    {
        throw new ProtocolException(150, "Deflated stream ends early.");
    }

    /**
     * Fills the DEFLATE base and extra-bit tables, lengths for symbols 257 to 285 and distances
     * for codes 0 to 29. Symbol 284 is index 27, base 227 plus up to 5 bits, reaching 258, while
     * symbol 285 is exactly 258 with no extra bits.
     */
    protected void initTables()
    {
        int index = 0;
        lengthBase[index++] = 3;
        lengthBase[index++] = 4;
        lengthBase[index++] = 5;
        lengthBase[index++] = 6;
        lengthBase[index++] = 7;
        lengthBase[index++] = 8;
        lengthBase[index++] = 9;
        lengthBase[index++] = 10;
        lengthBase[index++] = 11;
        lengthBase[index++] = 13;
        lengthBase[index++] = 15;
        lengthBase[index++] = 17;
        lengthBase[index++] = 19;
        lengthBase[index++] = 23;
        lengthBase[index++] = 27;
        lengthBase[index++] = 31;
        lengthBase[index++] = 35;
        lengthBase[index++] = 43;
        lengthBase[index++] = 51;
        lengthBase[index++] = 59;
        lengthBase[index++] = 67;
        lengthBase[index++] = 83;
        lengthBase[index++] = 99;
        lengthBase[index++] = 115;
        lengthBase[index++] = 131;
        lengthBase[index++] = 163;
        lengthBase[index++] = 195;
        lengthBase[index++] = 227;
        lengthBase[index++] = 258;
        index = 0;
        lengthExtraBits[index++] = 0;
        lengthExtraBits[index++] = 0;
        lengthExtraBits[index++] = 0;
        lengthExtraBits[index++] = 0;
        lengthExtraBits[index++] = 0;
        lengthExtraBits[index++] = 0;
        lengthExtraBits[index++] = 0;
        lengthExtraBits[index++] = 0;
        lengthExtraBits[index++] = 1;
        lengthExtraBits[index++] = 1;
        lengthExtraBits[index++] = 1;
        lengthExtraBits[index++] = 1;
        lengthExtraBits[index++] = 2;
        lengthExtraBits[index++] = 2;
        lengthExtraBits[index++] = 2;
        lengthExtraBits[index++] = 2;
        lengthExtraBits[index++] = 3;
        lengthExtraBits[index++] = 3;
        lengthExtraBits[index++] = 3;
        lengthExtraBits[index++] = 3;
        lengthExtraBits[index++] = 4;
        lengthExtraBits[index++] = 4;
        lengthExtraBits[index++] = 4;
        lengthExtraBits[index++] = 4;
        lengthExtraBits[index++] = 5;
        lengthExtraBits[index++] = 5;
        lengthExtraBits[index++] = 5;
        lengthExtraBits[index++] = 5;
        lengthExtraBits[index++] = 0;
        index = 0;
        distanceBase[index++] = 1;
        distanceBase[index++] = 2;
        distanceBase[index++] = 3;
        distanceBase[index++] = 4;
        distanceBase[index++] = 5;
        distanceBase[index++] = 7;
        distanceBase[index++] = 9;
        distanceBase[index++] = 13;
        distanceBase[index++] = 17;
        distanceBase[index++] = 25;
        distanceBase[index++] = 33;
        distanceBase[index++] = 49;
        distanceBase[index++] = 65;
        distanceBase[index++] = 97;
        distanceBase[index++] = 129;
        distanceBase[index++] = 193;
        distanceBase[index++] = 257;
        distanceBase[index++] = 385;
        distanceBase[index++] = 513;
        distanceBase[index++] = 769;
        distanceBase[index++] = 1025;
        distanceBase[index++] = 1537;
        distanceBase[index++] = 2049;
        distanceBase[index++] = 3073;
        distanceBase[index++] = 4097;
        distanceBase[index++] = 6145;
        distanceBase[index++] = 8193;
        distanceBase[index++] = 12289;
        distanceBase[index++] = 16385;
        distanceBase[index++] = 24577;
        index = 0;
        distanceExtraBits[index++] = 0;
        distanceExtraBits[index++] = 0;
        distanceExtraBits[index++] = 0;
        distanceExtraBits[index++] = 0;
        distanceExtraBits[index++] = 1;
        distanceExtraBits[index++] = 1;
        distanceExtraBits[index++] = 2;
        distanceExtraBits[index++] = 2;
        distanceExtraBits[index++] = 3;
        distanceExtraBits[index++] = 3;
        distanceExtraBits[index++] = 4;
        distanceExtraBits[index++] = 4;
        distanceExtraBits[index++] = 5;
        distanceExtraBits[index++] = 5;
        distanceExtraBits[index++] = 6;
        distanceExtraBits[index++] = 6;
        distanceExtraBits[index++] = 7;
        distanceExtraBits[index++] = 7;
        distanceExtraBits[index++] = 8;
        distanceExtraBits[index++] = 8;
        distanceExtraBits[index++] = 9;
        distanceExtraBits[index++] = 9;
        distanceExtraBits[index++] = 10;
        distanceExtraBits[index++] = 10;
        distanceExtraBits[index++] = 11;
        distanceExtraBits[index++] = 11;
        distanceExtraBits[index++] = 12;
        distanceExtraBits[index++] = 12;
        distanceExtraBits[index++] = 13;
        distanceExtraBits[index++] = 13;
    }

}
