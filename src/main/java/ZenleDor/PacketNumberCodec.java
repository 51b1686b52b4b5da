/*
 * Payload-number codec is a FrameCodec subclass that declares nothing of its own.
 */
package ZenleDor;

class PacketNumberCodec extends FrameCodec {
}
