/*
 * Declares the contract for a node in a tree of database objects. It covers moving to the parent
 * and to the children (as a list or an array), replacing a child column, flags for what the node
 * allows, and naming, position and size. It also has hooks to visit the node with a QueryContext,
 * open a cursor or stream over a Row, and refresh it.
 */
package ZenleDor;

import java.util.List;

public interface DatabaseObject extends ValueMatcher, ParentNode
{
    public String getDisplayName();
    
    public DatabaseObject getParentNode();
    
    public void replaceChild(ColumnSpec oldChild, ColumnSpec newChild);
    
    public List<ColumnSpec> getChildren();
    
    public boolean isExpandable();
    
    public boolean isVisible();
    
    public boolean isHidden();
    
    public boolean isSelectable();
    
    public boolean isModifiable();
    
    public boolean isDeletable();
    
    public boolean isRoot();
    
    public boolean isInsertable();
    
    public boolean isSystem();
    
    public void setListener(NodeStore store);
    
    public String getQualifiedName();
    
    public String getLabel();
    
    public int getPosition();
    
    public void setPosition(int i);
    
    public int getSize();
    
    public void setSize(int i);
    
    public SubRange getSubRange(int offset, int limit);
    
    public void visit(QueryContext context) throws Exception;
    
    public ExprNode openCursor(Row row) throws Exception;
    
    public ExprNode openStream(Row row) throws Exception;
    
    public DatabaseObject[] getChildArray();
    
    /**
     * Implementations decide with the query context whether a given child may be attached, and may
     * throw any Exception while doing so.
     */
    public boolean canAcceptChild(DatabaseObject child, QueryContext context) throws Exception;
    
    public ExprNode getDefinition();
    
    public void refresh() throws Exception;

    /** True when the node is the root of a boolean (condition) tree. */
    public boolean isRootBoolean();
}
