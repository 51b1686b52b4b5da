/*
 * Hands settings and input columns to BaseSessionHandler and adds no behaviour of its own.
 */
package ZenleDor;

public class MllpSessionHandler extends BaseSessionHandler {

	
	
	
	public MllpSessionHandler(SessionSettings settings, SqlList<ColumnExpression> inputColumns) {
		super(settings, inputColumns);
	}
	
	
}
