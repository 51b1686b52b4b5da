package ZenleDor;

/**
 * Resolves a value for a given element type.
 */
public interface ValueResolver {

   /**
    * resolve value
    *
    * @param elementType the element type
    * @param value the string to be resolved
    * @return the resolved value
    */
   String resolve(String elementType, String value);
}
