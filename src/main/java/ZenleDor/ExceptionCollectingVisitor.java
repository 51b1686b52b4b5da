package ZenleDor;

import java.util.List;

/**
* Visits a query and writes each parameter value, collecting the exceptions
* that occur while writing.
*/
final class ExceptionCollectingVisitor implements QueryVisitor {
	private final ValueWriter valueWriter;
	private final List<Exception> errors;
	private final VisitContext settings;
	
	/**
	* Constructs an ExceptionCollectingVisitor.
	* @param vw	the ValueWriter for writing the values.
	* @param errors	the list that receives the exceptions.
	* @param settings	the context passed to the ValueWriter.
	*/
	public ExceptionCollectingVisitor(ValueWriter vw, List<Exception> errors, VisitContext settings) {
		// The errors list is kept by reference, not copied, so the caller reads the collected
		// exceptions from its own list.
		this.valueWriter	= vw;
		this.errors = errors;
		this.settings = settings;
	}
	
	@Override
	public void visit(ColumnKey columnKey) throws MarketoException {
		
		// Each failed write is recorded and the visit goes on, so one bad value does not hide
		// later ones.
		if (columnKey.hasParameter()) {
			try {
				this.valueWriter.write(columnKey.getParameter(), this.settings);
			} catch (Exception ex) {
				this.errors.add(ex);
			}			
		}
		
		if (columnKey.hasNested()) {
			try {
				visit(columnKey.getNested());
			} catch (Exception ex) {
				this.errors.add(ex);
			}			
		}
		
		// The next table of the join chain is visited, which follows the rest of the chain and
		// records its own write errors in the same list.
		if ( columnKey.hasJoin() ) {
			visit(columnKey.getJoin().getTarget());
		}		
		
	}

	/**
	 * A select query writes no values of its own.
	 */
	@Override
	public void visit(SelectQuery selectQuery) throws MarketoException {
	}

	@Override
	public void visit(InputField inputField) throws MarketoException {
		// The aggregate argument is cast to ParameterExpression inside the try. A failed cast is
		// collected like any write error.
		if (inputField instanceof AggregateExpression ) {
			try {
				this.valueWriter.write(((ParameterExpression)inputField.getArgument()).getParameter(), this.settings);
			} catch (Exception ex) {
				this.errors.add(ex);
			}
	    }				
	}

	@Override
	public void visit(SqlExpression expression) throws MarketoException {
	
		if (expression instanceof  EmptyClause ) {
			try {
				this.valueWriter.write(((EmptyClause) expression).getValue(), this.settings);
			} catch (Exception ex) {
				this.errors.add(ex);
			}
		} else if (expression instanceof  SubSelectExpression ) {
			try {
				this.valueWriter.write(((SubSelectExpression) expression).getValue(), this.settings);
			} catch (Exception ex) {
				this.errors.add(ex);
			}
		} else if (expression instanceof ComparisonExpression) {
			ComparisonExpression comp = (ComparisonExpression) expression;
			// errors of comparison operands are collected like the others
			if (comp.getLeft() instanceof ParameterExpression) { 
				try {
					this.valueWriter.write(((ParameterExpression) comp.getLeft()).getParameter(), this.settings);
				} catch (Exception ex) {
					this.errors.add(ex);
				}
			}
			
			if (comp.getRight() instanceof ParameterExpression) {
				try {
					this.valueWriter.write(((ParameterExpression) comp.getRight()).getParameter(), this.settings);
				} catch (Exception ex) {
					this.errors.add(ex);
				}
			}
		}
	}

	@Override
	public void visit(TableReference table) throws MarketoException {
		// A table reference is handled as a column key made from its schema and table name.
		visit(new ColumnKey(table.getSchemaName(), table.getTableName()));
	}
	
}
