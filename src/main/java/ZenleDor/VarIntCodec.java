/*
 * Adds no members of its own, so it behaves exactly as FrameCodec.
 */
package ZenleDor;

class VarIntCodec extends FrameCodec {
}
