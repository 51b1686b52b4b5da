/*
 * A name holder that uses DEFAULT_NAME unless a subclass passes its own name.
 */
package ZenleDor;

class DefaultNameHolder extends NameHolderBase {

	
	
	
	public DefaultNameHolder() {
		super(DEFAULT_NAME);
	}

	
	
	protected DefaultNameHolder(String name) {
		super(name);
	}
}
