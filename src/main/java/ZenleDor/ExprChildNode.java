package ZenleDor;

/**
 * Combines the ExprNode and ChildNode contracts into one type with no members of its own.
 */
interface ExprChildNode extends ExprNode, ChildNode
{
}
