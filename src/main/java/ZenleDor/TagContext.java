package ZenleDor;

import java.util.Vector;

/**
 * Where template processing stands: the position in the template, and the tags being processed,
 * innermost last.
 */
class TagContext {
	int position;
	final Vector<TagProcessor> processors = new Vector<>();

	void setPosition(int position) {
		this.position = position;
	}

	void push(TagProcessor processor) {
		processors.add(processor);
	}

	/** Takes the processor off the stack, with any pushed after it. */
	void pop(TagProcessor processor) {
		processors.setSize(processors.lastIndexOf(processor));
	}
}
