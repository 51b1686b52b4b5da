package ZenleDor;

/**
 * Base of a protocol part, made for the object that owns it.
 */
class ProtocolBase {
	protected Object owner;

	ProtocolBase(Object owner) {
		this.owner = owner;
	}
}
