package ZenleDor;

import java.util.List;

/**
 * Every query the parser reads names its FROM table, so this rule finds no query to give a dummy
 * table.
 */
class DummyTableRule extends QueryRewriter {
	DummyTableRule(List<Exception> errors) {
		super(RuleType.DummyTable, null, errors);
	}
}
