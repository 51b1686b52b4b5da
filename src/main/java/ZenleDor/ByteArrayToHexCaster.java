/*
 * Turns a byte array into a hex string prefixed with "0x" and passes null through as null. Any
 * other input type is rejected with an OperationException.
 */
package ZenleDor;

class ByteArrayToHexCaster implements ValueCaster {

	@Override
	public Object cast(Object sourceValue, ConversionContext context) throws Exception {
		if (sourceValue == null) {
			return null;
		}
		if (sourceValue instanceof byte[]) {
			try {
				return "0x" + Encoders.hexEncoder.encode(sourceValue);
			} catch (Exception argEx) {
				throw new OperationException("NumberValueCast", argEx.getMessage());
			}
		}
		throw new OperationException("NumberValueCast", "Could not cast the value to string with \"" + sourceValue.getClass().getName() + "\".");
	}
	
	
	
}
