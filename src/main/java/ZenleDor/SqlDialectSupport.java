package ZenleDor;

/**
 * This interface combines ExprNode and ChildNode and declares no members.
 */
interface SqlDialectSupport extends ExprNode, ChildNode
{
}
