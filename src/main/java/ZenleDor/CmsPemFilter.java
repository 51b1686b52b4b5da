package ZenleDor;

/**
 * Used to parse PEM encoded CMS messages and split them into
 * PEM Framing and base-64 encoded content.
 */
class CmsPemFilter {

    public static final byte[] beginMarker = ByteUtils.toBytes("-----BEGIN CMS-----");
    public static final byte[] endMarker = ByteUtils.toBytes("-----END CMS-----");

    // State.
    private boolean inHeader = true;
    private boolean inBody = false;

    // Output.
    private byte[] outputData = null;
    private int outputOffset = 0;
    private int outputLength = 0;

    private ByteAccumulator buffer = new ByteAccumulator();

    public byte[] getOutputData() {

        return outputData;

    }

    public int getOutputOffset() {

        return outputOffset;

    }

    public int getOutputLength() {

        return outputLength;

    }


    /**
     * True if we are within the body.
     */
    public boolean isInBody() {

        return inBody;

    }


    /**
     * Finishes parsing and returns any data buffered internally, ensuring
     * that the correct PEM framing was found.
     */
    public byte[] drainDecoded() {

        // In the body, the held tail must end with the end marker. If the header was never
        // resolved because the input was shorter than the marker, the held bytes are returned as
        // plain data.
        if (inBody) {
            if (!ByteAccumulator.endsWith(buffer.toByteArray(), endMarker)) {
                throw new ProtocolException(10000, "Invalid PEM data.");
            }
        }

        if (inHeader && !inBody) {
            if (buffer.size() > 0) {
                byte[] result = buffer.toByteArray();
                buffer.reset();
                inBody = false;
                inHeader = false;
                return result;
            }
        }

        return null;

    }


    /**
     * Processes the actual body data.
     *
     * Returns true if alternate data will be available via the other methods.
     * Otherwise, the data buffer supplied in the original arguments can be used
     * directly.
     */
    public boolean process(byte[] data, int offset, int length) {

        boolean result = false;

        if (inHeader) {

            // Determine how much data we need.
            int lengthNeeded = beginMarker.length - buffer.size();

            // Return lesser of what is left in this buffer and what we need.
            if (length < lengthNeeded) {
                lengthNeeded = length;
            }

            buffer.append(data, offset, offset + lengthNeeded);

            // This is a prefix test, so a partial begin marker still counts as a match.
            if (ByteAccumulator.startsWith(beginMarker, buffer.toByteArray())) {
                if (buffer.size() != beginMarker.length) {
                    // Only part of the begin marker is available so far.
                    outputData = Constants.EMPTY_BYTES;
                    outputOffset = 0;
                    outputLength = 0;
                    return true;
                }

                inBody = true;
                inHeader = false;
                buffer.reset();
                offset += lengthNeeded;
                length -= lengthNeeded;
                // The rest of the chunk after the marker is body output.
                outputData = data;
                outputOffset = offset;
                outputLength = length;
                result = true;
            }
            else {
                // Not the start marker.
                inHeader = false;
                // When every buffered byte came from this chunk, false tells the caller to use its
                // own buffer. Otherwise the bytes held from earlier chunks are emitted together
                // with the rest of this one.
                if (lengthNeeded == buffer.size()) {
                    result = false;
                }
                else {
                    buffer.append(data, offset + lengthNeeded, offset + length);
                    outputData = buffer.toByteArray();
                    outputOffset = 0;
                    outputLength = outputData.length;
                    result = true;
                }
            }

            buffer.reset();

        }

        if (inBody) {

            // If buffer contains data, see if we have an ending marker.
            if (buffer.size() > 0) {
                buffer.append(data, offset, offset + length);

                if (buffer.size() > endMarker.length) {
                    byte[] b = buffer.bytesAfter(endMarker.length);

                    // Anything other than white space is invalid.
                    for (int i = 0; i < b.length; i++) {
                        if ((b[i] != ' ') && (b[i] != '\t') && (b[i] != '\r') && (b[i] != '\n')) {
                            throw new ProtocolException(10000, "Invalid PEM data.");
                        }
                    }

                    buffer.truncate(endMarker.length);

                }

                outputData = Constants.EMPTY_BYTES;
                outputOffset = 0;
                outputLength = 0;
                return true;
            }
            else {
                // Scan for potential end marker.
                int scanStartOffset = Math.max(offset, offset + length - endMarker.length - 8);

                for (int i = scanStartOffset; i < (offset + length); i++) {
                    if (data[i] == '-') {

                        // Everything from the first '-' in the window is held back. Only the bytes
                        // before it are output.
                        buffer.append(data, i, offset + length);

                        if (buffer.size() > endMarker.length) {
                            byte[] b = buffer.bytesAfter(endMarker.length);

                            // Anything other than white space is invalid.
                            for (int j = 0; j < b.length; j++) {
                                if ((b[j] != ' ') && (b[j] != '\t') && (b[j] != '\r') && (b[j] != '\n')) {
                                    throw new ProtocolException(10000, "Invalid PEM data.");
                                }
                            }

                            buffer.truncate(endMarker.length);

                        }

                        outputData = data;
                        outputOffset = offset;
                        outputLength = i - offset;
                        return true;
                    }
                }
            }

        }

        // If no '-' was found in the body, this is true only when the begin marker ended in this
        // chunk. Otherwise false tells the caller to use the chunk as it is.
        return result;
    }
}
