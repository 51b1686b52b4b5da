package ZenleDor;

/**
 * How statements are normalized before they run; DEFAULT is the connector's choice.
 */
public class NormalizationMode {
	public static final NormalizationMode DEFAULT = new NormalizationMode();
}
