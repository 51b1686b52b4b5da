/*
 * Node holding one char with left, right and parent links; the constructor leaves value unset.
 */
package ZenleDor;

class TernaryNode {
	public TernaryNode left;
	public TernaryNode right;
	public TernaryNode parent;
	public char value;
	
	TernaryNode(TernaryNode _parent, TernaryNode _left, TernaryNode _right) {
		left = _left;
		right = _right;
		parent = _parent;
	}
}
