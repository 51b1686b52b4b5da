/*
 * A FrameCodec subtype that adds no members of its own.
 */
package ZenleDor;

class PrincipalNameValue extends FrameCodec {
}
