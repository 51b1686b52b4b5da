package ZenleDor;

import java.util.Vector;

/**
 * A SEQUENCE OF (or SET OF) elements under tag; newElement makes one of its elements.
 */
abstract class SequenceOfElement extends FrameCodec {
	protected int tag;
	protected Vector elements = new Vector();

	protected abstract FrameCodec newElement();
}
