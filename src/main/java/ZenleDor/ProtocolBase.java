package ZenleDor;

/**
 * Base of a protocol part, made for the object that owns it.
 */
class ProtocolBase {
	ProtocolBase(Object owner) {
	}
}
