package ZenleDor;

/**
 * The rows a translator built for a FROM item.
 */
public class TranslationResult {
	private final ElementContext rows;

	public TranslationResult(ElementContext rows) {
		this.rows = rows;
	}

	/** The rows; flags are the caller's, none is read here. */
	public ElementContext createContext(int flags) {
		return rows;
	}
}
