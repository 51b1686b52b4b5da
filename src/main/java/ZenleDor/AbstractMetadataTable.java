/*
 * A named metadata node that binds and keeps an SqlExpression and describes itself to its parent
 * as a column node.
 */
package ZenleDor;

public abstract class AbstractMetadataTable extends MetadataNode implements MetadataProvider, ParentNode {
	SqlExpression metadata;
	
	public AbstractMetadataTable(String name, ParentNode parentNode, SqlExpression metadata) {
		super(name, parentNode);
		bindMetadata(metadata);
		this.metadata = metadata;
	}

	@Override
	protected NodeInfo createNode(int index, int parentIndex) {
	    
	    String nodetext = getText();
	    // A null text is replaced by an empty string before it is passed twice to the column node.
	    if(nodetext == null)
	      nodetext = "";      
	    
	    return new ColumnNodeInfo(index,"","",nodetext,
	        nodetext, getTypeName(), getDataType(), 16, 0, 1, 0, 0, false, false, false, true, true,
	        false, false, null, null, null);		
	}
	
	public SqlExpression getMetadata() {
		return metadata;
	}
}
