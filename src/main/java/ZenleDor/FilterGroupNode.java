/*
 * A group node that, when a child is a repeat node, expands into one key per repeat position.
 * addChild keeps the largest repeat count, and next walks positions from 0 up to that count,
 * giving each position a node whose repeat children are replaced by their value there. applyEnds
 * marks the stored expressions whose key holds an ended repeat node. A group without repeat
 * children yields only itself. currentIndex is a cursor kept between calls, so next(true) starts
 * each walk.
 */
package ZenleDor;

import java.util.Iterator;

class FilterGroupNode extends BaseExpression implements ExpandableNode, Key {

	
	/**
	 * Fields
	 */
	
	private int maxCount = 0;
	/**
	 * Cursor into the repeat positions: next advances it and next(true) resets it to 0.
	 */
	private int currentIndex = 0;
	private boolean hasRepeat;
	
	
	
	/**
	 * Constructors
	 */
	
	
	public FilterGroupNode(boolean isRoot, String name, ParentNode parent, int[] split, int[] index) {
		super(name, parent, isRoot, split, index);
	}
	
	
	
	/**
	 * Public Methods
	 */
	
	
	@Override
	public void addChild(ExprNode child) {
		super.addChild(child);
		if (child instanceof RepeatNode) {
			this.hasRepeat = true;
			RepeatNode node = (RepeatNode)child;
			int count = node.getCount();
			if (this.maxCount < count) {
				this.maxCount = count;
			}
		}
	}

	

	@Override
	public void replaceChild(ChildNode oldChild, ChildNode newChild) {
		super.replaceChild(oldChild, newChild);
		// hasRepeat is only ever turned on here, so the node stays insertable after a repeat child
		// is replaced.
		this.hasRepeat = this.hasRepeat || (newChild instanceof RepeatChildNode);
	}

	
	
	@Override
	public boolean isInsertable() {
		return this.hasRepeat;
	}

	
	
	@Override
	public boolean isSystem() {
		return false;
	}

	
	
	@Override
	public Key next(boolean reset) {
		if (!isInsertable()) {
			// With no repeat child, next(true) returns the node itself and next(false) returns
			// null.
			return reset ? this : null;
		}
		if (reset) {
			this.currentIndex = 0;
		}
		if (this.currentIndex >= this.maxCount) {
			return null;
		}
		// With several positions, each one gets a new node so keys returned earlier keep their
		// contents; with a single position the node itself is reused. Example: repeat counts 2 and
		// 3 give maxCount 3, so up to three nodes come back, for positions 0, 1 and 2.
		boolean isNew = this.maxCount > 1;
		FilterGroupNode target = isNew ? create(getName(), getParent(), isRepeat(), getLeftIndices(), getRightIndices()) : this;
		FilterGroupNode node;
		// Positions at which a repeat node has ended are skipped.
		do {
			node = target;
			if (isNew) {
				node.clear();
			}
			for (ExprNode expr : this) {
				ExprNode cloneNode = expr;
				if (expr instanceof RepeatNode) {
					RepeatNode repeatNode = (RepeatNode)expr;
					cloneNode = repeatNode.valueAt(this.currentIndex);
					// An ended repeat node drops the node for this position, and the loop moves to
					// the next one; null comes back only when no positions remain.
					if (repeatNode.isEnd()) {
						node = null;
						break;
					}
				}
				if (isNew) {
					node.addChild(cloneNode);
				}
			}
			++this.currentIndex;
		} while ((this.currentIndex < this.maxCount) && (node == null));
		return node;
	}

	
	
	@Override
	public void applyEnds(NodeStore nodes) {
		if ((nodes == null) || (!isInsertable())) {
			return;
		}
		// For each stored key, the first ended repeat child marks that key's expression, then the
		// walk moves on to the next key.
		Iterator kiter = nodes.keys().iterator();
		while (kiter.hasNext()) {
			Key k = (Key)kiter.next();
			Iterator citer = k.iterator();
			while (citer.hasNext()) {
				ExprNode child = (ExprNode)citer.next();
				if ((child instanceof RepeatNode) && (((RepeatNode)child).isEnd())) {
					Expression expr = nodes.get(k);
					expr.markEnd();
					break;
				}
			}
		}
	}	
	
	
}
