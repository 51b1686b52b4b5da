/*
 * Parse node of type 2 whose text is its first child's text, otherwise its first token's text,
 * otherwise empty.
 */
package ZenleDor;

public class TreeNode extends ParseNode
{
	public TreeNode()
	{
		setType(2);
	}
	
	@Override
	public String getText()
	{
		if (hasChild(0))
		{
			return getChild(0).getText();
		}
		else if (getTokenCount() > 0)
		{
			return getToken(0).getText();
		}
		else
		{
			return "";
		}
	}
	
	@Override
	public String toString()
	{
		return "{ " + getText() + "[" + getStartIndex() + "," + getEndIndex() + "] }";
	}
}
