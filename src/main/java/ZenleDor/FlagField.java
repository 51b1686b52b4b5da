/*
 * A FrameCodec adding no behaviour; the base decode and encode apply unchanged.
 */
package ZenleDor;

class FlagField extends FrameCodec {
}
