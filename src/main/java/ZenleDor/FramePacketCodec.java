package ZenleDor;

/**
 * Parse the packet-based frame
 */
class FramePacketCodec extends FrameCodec {

    PacketNumberCodec packetNumberField = new PacketNumberCodec();
    PayloadLengthCodec payloadLengthField = new PayloadLengthCodec();
    FlagField optionalFlagField = new FlagField();
    private boolean hasReadFlag = false;

    public FramePacketCodec() {
        super();
        // The SEQUENCE tag that wraps the fields.
        super.frameType = 0x30;
    }

    @Override
    public void write(BufferWriter buffer) throws ProtocolException {
        BufferWriter frameBlock = new BufferWriter();
        this.packetNumberField.encode(frameBlock);
        this.payloadLengthField.encode(frameBlock);
        // The optional flag is written only when present, which matches the presence check in
        // parseFrame.
        if (this.optionalFlagField.isPresent()) {
            this.optionalFlagField.encode(frameBlock);
        }
        frameBlock.wrap(this.frameType);
        buffer.write(frameBlock.toByteArray());
    }

    /**
     * Returns early at whichever field is still incomplete and reports how far parsing got.
     */
    @Override
    protected int parseFrame(byte[] data, int currPos) {

        // Parse out the packet number
        int tmpPos = this.packetNumberField.decode(data, currPos);
        if (!this.packetNumberField.complete) return tmpPos;

        // Parse out the payload length
        tmpPos = this.payloadLengthField.decode(data, tmpPos);
        if (!this.payloadLengthField.complete) return tmpPos;

        // Parse out the optional field, if there is one
        if (!hasReadFlag) {
            // With no byte left, the element has ended without the optional field.
            if (tmpPos >= data.length) this.optionalFlagField.setPresent(false);
            else readOptionalFlag(data, tmpPos);
        }
        if (this.optionalFlagField.isPresent()) {
            tmpPos = this.optionalFlagField.decode(data, tmpPos);
        }

        return this.parseBody(data, tmpPos);
    }

    /**
     * Reads whether the optional flag field is present.
     */
    private void readOptionalFlag(byte[] data, int currPos) {
        // The field counts as present only when the flag value equals 0x02.
        boolean hasOptionalFlag = (this.readFlagValue(data, currPos) == 0x02);
        this.optionalFlagField.setPresent(hasOptionalFlag);
        this.hasReadFlag = true;
    }

}
