/*
 * A FrameCodec subclass that declares no members, inheriting all behavior.
 */
package ZenleDor;

class PayloadLengthCodec extends FrameCodec {
}
