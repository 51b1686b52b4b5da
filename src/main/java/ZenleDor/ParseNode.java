package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * A select-list column whose value is known before the query runs: a literal under the column's
 * name. As a node of a parse tree (see TreeNode) it holds child nodes and tokens, each token at its
 * index in the text the tree was read from.
 */
public class ParseNode extends InputField {
	private final String name;
	private final FieldValue value;
	private final List<ParseNode> children = new ArrayList<ParseNode>();
	private final List<FieldValue> tokens = new ArrayList<FieldValue>();
	private int start = -1;
	private int end = -1;

	public ParseNode(String name, FieldValue value) {
		this.name = name;
		this.value = value;
		this.alias = name;
	}

	/** A node of a parse tree. */
	protected ParseNode() {
		this(null, null);
	}

	public String getName() {
		return name;
	}

	public ArgumentNode getExpression() {
		return value;
	}

	@Override
	public Value evaluate() {
		return value.evaluate();
	}

	public String toSql() {
		return value == null ? getText() : value.toSql();
	}

	/** The literal's text. */
	public String getText() {
		return value == null ? null : value.getText();
	}

	/** No one reads a node's type. */
	public void setType(int type) {
	}

	void add(ParseNode child) {
		children.add(child);
		span(child.start);
		span(child.end);
	}

	void add(FieldValue token, int index) {
		tokens.add(token);
		span(index);
	}

	private void span(int index) {
		if (index >= 0) {
			start = start < 0 ? index : Math.min(start, index);
			end = Math.max(end, index);
		}
	}

	public boolean hasChild(int index) {
		return index < children.size();
	}

	public ParseNode getChild(int index) {
		return children.get(index);
	}

	public int getTokenCount() {
		return tokens.size();
	}

	public FieldValue getToken(int index) {
		return tokens.get(index);
	}

	/** The index of the node's first token in the text, or -1 when it has none. */
	public int getStartIndex() {
		return start;
	}

	public int getEndIndex() {
		return end;
	}
}
