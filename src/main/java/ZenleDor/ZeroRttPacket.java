/*
 * A packet whose body is encrypted with the write key on output and decrypted with the read key on
 * input, recording the body's length.
 */
package ZenleDor;

class ZeroRttPacket extends RoutingHeader {
    public ZeroRttPacket() {
        this.type = 208;
    }

    @Override
    public int getHeaderLength() {
        return 2;
    }

    @Override
    public void writeBody(PacketBuffer wpb, PacketKeys context) {
        // The start position is taken before writing, so everything written from there on is
        // encrypted, and length covers all bytes written.
        int startPosition = wpb.position();
        this.writeTo(wpb);
        super.encryptPayload(wpb, startPosition, context.getWriteKey());
        this.length = wpb.position() - startPosition;
    }

    @Override
    public void readBody(PacketBuffer rpb, PacketKeys context) {
        int startPosition = rpb.position();
        this.readFrom(rpb);
        super.decryptPayload(rpb, startPosition, context.getReadKey());
        this.length = rpb.position() - startPosition;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[0-RTT      ] ");
        super.appendDescription(sb);
        sb.append(", PkNum(" + this.packetNumber + ")");
        super.appendDetails(sb);
        return sb.toString();
    }
}
