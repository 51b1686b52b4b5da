/*
 * Cursor over a sub-select that computes a per-row value in one of three modes, chosen in open
 * from the child columns. With no key column it keeps one running row. With a deletable child,
 * rows are grouped in a PartitionStore by key, and the stored row's size counts the rows in its
 * group. With a root child, rows are indexed by sort key in a ComparatorTreeMap, and collectRows
 * walks them in key order. resetCursor sets the limit, order, offset and default cell that the
 * overridden getters report. The cursor reports itself as a system object that is neither
 * modifiable nor insertable.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Sorted merge cursor.
 */
class SortedMergeCursor extends AbstractCursor implements CursorApi {
   /**
    * The first row written when there are no key columns; it is reused for every later row.
    */
   private Row currentRecord;
   /**
    * Returned by resolveCell for a null row; taken from the reference row at cursorPosition in
    * resetCursor.
    */
   private ValueContainer defaultCell;
   /**
    * offset, fetchLimit and descending are set together in resetCursor and read back through the
    * getters.
    */
   private int offset;
   private int fetchLimit;
   private boolean descending;
   /**
    * Position of the first item given to setItems; stays 0 when none is given.
    */
   private int cursorPosition;
   /**
    * The key nodes and their stores are assigned together in open.
    */
   private DatabaseObject primaryKeyNode;
   private NodeStore keyedStore;
   private DatabaseObject secondaryKeyNode;
   private SimpleMap<SortKey, Row> recordIndex;

    /**
     * Creates a new instance of SortedMergeCursor.
     * @param operand the sub-select expression
     * @param parent  the parent object
     */
    public SortedMergeCursor(SubSelectExpression operand, DatabaseObject parent) {
      super(operand, parent);

       // A childless operand gets an empty NamedColumn child.
       if (operand.getChildren() == null || operand.getChildren().size() == 0) {
         this.replaceChild(null, new NamedColumn(FieldValue.emptyValue(), this, ""));
       }
    }

    private static void setRecordAt(Row row, int idx, ValueContainer cell) {
      row.set(idx, cell);
    }

   private void resetCursor(Row refRow, Row record, int fetchLimit, boolean descOrder, int offset) throws Exception {
      // The row is prepared and the fields are assigned before fetchRow(null) is called.
      this.prepareRow(record, this.getPosition(), false);
      this.defaultCell = refRow.get(this.cursorPosition);
      this.fetchLimit = fetchLimit;
      this.descending = descOrder;
      this.offset = offset;
      this.fetchRow(null);
   }

   @Override
   public ValueContainer evaluate(Row record, Row refRow, int position) throws Exception {
      this.moveTo(position);
      this.prepareRow(refRow, position, true);
      return this.fetchRow(record);
    }

   @Override
   public void writeRow(Row record, int offset) throws Exception {
      // No keys: the running row is reset with limit 0 in ascending order, and its value at this
      // position is copied into the incoming row.
      if (this.primaryKeyNode == null && this.secondaryKeyNode == null) {
         this.flush();
         if (this.currentRecord == null) {
            this.currentRecord = record;
         }

         this.resetCursor(record, this.currentRecord, 0, false, offset);
         setRecordAt(record, this.getPosition(), this.currentRecord.get(this.getPosition()));
      } else {
         if (this.primaryKeyNode != null) {
            // With a secondary key, the cursor is not reset here; that is left to collectRows.
            boolean newCursor = this.secondaryKeyNode == null;
            this.flush();
            Key key = (Key)this.primaryKeyNode.openStream(record);
            key.setLocked(true);
            Row currentRecord = this.keyedStore.getRow(key);
            // The first row for a key is stored with size 0 and becomes the group row; a new group
            // resets the cursor in descending order.
            if (currentRecord == null) {
               record.setSize(0);
               this.keyedStore.putRow(key, (RowSink) record);
               if (newCursor) {
                  this.resetCursor(record, record, 0, true, offset);
               }

               currentRecord = record;
            } else if (newCursor) {
               this.resetCursor(record, currentRecord, 0, false, offset);
               setRecordAt(record, this.getPosition(), currentRecord.get(this.getPosition()));
            }

            // Size 0 plus one makes the group row's size equal the number of rows written for that
            // key.
            currentRecord.setSize(currentRecord.size() + 1);
         }

         if (this.secondaryKeyNode != null) {
            // The sort key is made writable and the row is indexed under it for collectRows.
            SortKey list = (SortKey) this.secondaryKeyNode.openStream(record);
            list.setReadOnly(false);
            this.recordIndex.put(list, record);
         }

      }
   }

   @Override
   public List<Row> collectRows(QueryContext qctx) throws Exception {
      this.flush();
      // With no secondary key, the running row or each group row is emitted and null is returned;
      // the group store is emptied after emitting.
      if (this.secondaryKeyNode == null) {
         if (this.primaryKeyNode == null) {
            this.emit(this.currentRecord);
            return null;
         } else {
            for (RowSink nextRow : this.keyedStore.values()) {
               this.emit(nextRow);
            }

            this.keyedStore.clear();
            return null;
         }
      } else {
         List<Row> setAssignRows = new ArrayList<>();
         RowSink previousRow = null;
         Row firstRow = null;
         SortKey firstKey = null;
         // Starts as the number of indexed keys and is replaced by a group's size when the group
         // changes.
         int offset = this.recordIndex.keys().size();

         for (SortKey key : this.recordIndex.keys()) {
            Row record = this.recordIndex.get(key);
            setAssignRows.add(record);
            int compareResult;
            if (firstKey == null) {
               firstKey = key;
               firstRow = record;
               // The first key counts as a change.
               compareResult = 1;
            } else {
               key.setReadOnly(true);

               try {
                  // Each key is compared with the last distinct key while read-only, and
                  // writability is restored in finally even if the comparison throws.
                  compareResult = key.compareWith(firstKey, qctx);
                  if (compareResult != 0) {
                     firstKey = key;
                  }
               } finally {
                  key.setReadOnly(false);
               }
            }

            boolean groupChanged = false;
            if (compareResult != 0) {
               if (this.primaryKeyNode != null) {
                  Key primaryKey = (Key)this.primaryKeyNode.openStream(record);
                  primaryKey.setLocked(true);
                  Row theRow = this.keyedStore.getRow(primaryKey);
                  // A new group takes its size as the offset.
                  if (theRow != previousRow) {
                     previousRow = (RowSink) theRow;
                     groupChanged = true;
                     offset = theRow.size();
                  }
               }

               // Steps back to the previous row, copies its value, emits it, reverses the copy on
               // a group change, then writes the copy back.
               firstRow = firstRow.previous();
               NumericValue set_the_current_value = ((NumericValue) firstRow.get(this.getPosition())).copy();
               this.emit(firstRow);
               if (groupChanged) {
                  set_the_current_value.reverse();
                  compareResult = 1;
               }

               setRecordAt(firstRow, this.getPosition(), set_the_current_value);
            }

            // The comparison result becomes the fetch limit and the group change the order.
            this.resetCursor(record, firstRow, compareResult, groupChanged, offset);
            NumericValue existingValue = (NumericValue) firstRow.get(this.getPosition());
            // Unless the cursor works in place, the record gets its own copy rather than sharing
            // firstRow's value.
            if (!this.isInPlace()) {
               existingValue = existingValue.copy();
            }

            setRecordAt(record, this.getPosition(), existingValue);
         }

         // The last row is emitted after the loop.
         if (firstRow != null) {
            this.emit(firstRow);
         }

         this.recordIndex.clear();
         // Returns the rows in key order after clearing the index.
         return setAssignRows;
      }
   }

   @Override
   public List<ColumnSpec> getChildren() {
      return super.getChildren();
   }

   @Override
   public void open(QueryContext qctx) throws Exception {
      super.open(qctx);
      // Iterates over a copy, since each child is detached with replaceChild inside the loop; if
      // several children qualify, the last deletable and the last root one win.
      List items = this.getChildList();
      if (items != null) {
         List cols = new ArrayList<>();
         cols.addAll(items);

         for (ColumnSpec currentNode : (List<ColumnSpec>) cols) {
            if (currentNode.isDeletable()) {
               this.keyedStore = new PartitionStore(qctx);
               this.primaryKeyNode = currentNode;
            } else if (currentNode.isRoot()) {
               this.recordIndex = new ComparatorTreeMap<>(qctx);
               this.secondaryKeyNode = currentNode;
            }

            this.replaceChild(currentNode, (ColumnSpec)null);
         }
      }

      this.setKeyNodes(this.primaryKeyNode, this.secondaryKeyNode);
      this.initialize();
   }

   @Override
   protected List<ValueContainer> fetchKeys(Row record) throws Exception {
      return null;
   }

   @Override
   protected ValueContainer cell(Row record) throws Exception {
      return super.cell(record);
   }

   @Override
   protected ValueContainer resolveCell(Row record) throws Exception {
      // A null row yields the default cell set by resetCursor.
      return record == null ? this.defaultCell : super.resolveCell(record);
   }

   @Override
   protected int getFetchLimit() throws Exception {
      return this.fetchLimit;
   }

   @Override
   protected boolean isDescendingOrder() throws Exception {
      return this.descending;
   }

   @Override
   protected int getOffset() throws Exception {
      return this.offset;
   }

   @Override
   public void setItems(List<DatabaseObject> items) {
      // Only the first item's position is used; an empty list leaves cursorPosition unchanged.
      if (items.size() > 0) {
         this.cursorPosition = items.get(0).getPosition();
      }

   }

   @Override
   public boolean isModifiable() {
      return false;
   }

   @Override
   public boolean isInsertable() {
      return false;
   }

   @Override
   public boolean isSystem() {
      return true;
   }
}
