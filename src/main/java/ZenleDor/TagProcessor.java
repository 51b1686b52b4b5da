package ZenleDor;

/**
 * Runs one tag of a template.
 */
interface TagProcessor {
	void process(TagContext context) throws MarketoException;
}
