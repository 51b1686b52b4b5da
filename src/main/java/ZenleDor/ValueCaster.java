package ZenleDor;

/**
 * Casts a value to another form.
 */
public interface ValueCaster {
	Object cast(Object value, ConversionContext context) throws Exception;
}
