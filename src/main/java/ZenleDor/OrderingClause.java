/*
 * Represents an ORDER BY, GROUP or window OVER clause as a node whose sort keys and grouping items
 * become its children. Nearly all node behaviour is handed to a delegate expression that
 * replaceChild creates on its first call. visit passes the delegate the sort direction and null
 * order of each key before visiting it. A key map, supplied through setKeyMap and kept current in
 * replaceChild, links child nodes to their sort keys so that removeOrderKey can drop both
 * together.
 */
package ZenleDor;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

class OrderingClause extends ClauseNode implements ChildNode {
   /**
    * Created lazily in replaceChild; the methods that call it without a null check need
    * replaceChild to have run first.
    */
   private BaseExpression orderingDelegate;
   private boolean hasOrdering;
   /**
    * A copy of the sort items, or null when there are none; hasOrderKeys relies on null, never on
    * an empty list.
    */
   private SqlList<SelectItem> orderKeys;
   private Hashtable<ParentNode, SelectItem> keyMap;

   public OrderingClause(SqlList<SqlNode> groupItems, SqlList<SelectItem> sortItems, ParentNode parent) {
      // A null parent gives ORDER BY without grouping items and GROUP with them; a parent gives
      // OVER(ORDER BY) or OVER(PARTITION BY) in the same way.
      super(parent == null ? (groupItems == null ? "ORDER BY" : "GROUP") : (groupItems == null ? "OVER(ORDER BY)" : "OVER(PARTITION BY)"), parent);
      // True only for a non-empty grouping list; an empty list still picks the GROUP name but adds
      // no children.
      this.hasOrdering = groupItems != null && groupItems.size() > 0;
      if (sortItems != null && sortItems.size() > 0) {
         this.orderKeys = new SqlList<>();
         Iterator sortIterator = sortItems.iterator();

         while(sortIterator.hasNext()) {
            SelectItem item = (SelectItem)sortIterator.next();
            this.orderKeys.add(item);
         }
      }

      Iterator iterator;
      ParentNode child;
      // Sort keys are added as children before the grouping items.
      if (this.hasOrderKeys()) {
         iterator = this.orderKeys.iterator();

         while(iterator.hasNext()) {
            child = (SelectItem)iterator.next();
            this.addChild(child);
         }
      }

      if (this.hasOrdering) {
         iterator = groupItems.iterator();

         while(iterator.hasNext()) {
            child = (SqlNode)iterator.next();
            this.addChild(child);
         }
      }

   }

   public SqlList<SelectItem> getOrderKeys() {
      return this.orderKeys;
   }

   @Override
   public List<ColumnSpec> getChildren() {
      return this.orderingDelegate.getChildren();
   }

   @Override
   protected ColumnInfo getSubRange(int start, int end) {
      return this.orderingDelegate.getSubRange(start, end);
   }

   @Override
   protected ExprNode evaluateRow(Row row) throws Exception {
      return this.orderingDelegate.evaluateRow(row);
   }

   @Override
   public void replaceChild(ChildNode oldChild, ChildNode newChild) {
      if (this.orderingDelegate == null) {
         this.orderingDelegate = BaseExpression.create(this.hasOrdering, this.getDisplayName(), this, null, null);
      }

      this.orderingDelegate.replaceChild(oldChild, newChild);
      // The key moves to the new child so that removeOrderKey can still find it after the swap.
      if (oldChild != null && this.keyMap != null && this.keyMap.containsKey(oldChild)) {
         SelectItem key = this.keyMap.get(oldChild);
         this.keyMap.remove(oldChild);
         this.keyMap.put(newChild, key);
      }

   }

   @Override
   public void visit(QueryContext context) throws Exception {
      if (this.hasOrderKeys()) {
         int[] directions = new int[this.orderKeys.size()];
         int[] nullOrders = new int[this.orderKeys.size()];
         int index = 0;

         SelectItem key;
         // 1 for ascending, -1 for descending; the null order follows the direction
         for(Iterator keyIterator = this.orderKeys.iterator(); keyIterator.hasNext(); ++index) {
            key = (SelectItem)keyIterator.next();
            // Example: a DESC NULLS FIRST key gets direction -1 and null order 1 × -1 = -1; an ASC
            // key without nulls first gets 1 and -1.
            directions[index] = key.getDirection().equals(SortDirection.Desc) ? -1 : 1;
            nullOrders[index] = key.isNullsFirst() ? 1 : -1;
            nullOrders[index] *= directions[index];
         }

         this.orderingDelegate.setSortOrder(directions, nullOrders);
      }

      this.orderingDelegate.visit(context);
   }

   @Override
   public ExprNode openStream(Row row) {
      return this.orderingDelegate.openStream(row);
   }

   @Override
   public boolean isExpandable() {
      return this.orderingDelegate.isExpandable();
   }

   @Override
   public boolean isDeletable() {
      // Deletable when the parent is deletable, or when the clause has grouping items.
      return this.getParentNode() != null && this.getParentNode().isDeletable() || this.hasOrdering;
   }

   @Override
   public boolean hasOrderKeys() {
      return this.orderKeys != null;
   }

   @Override
   public boolean isInsertable() {
      return this.getParentNode() != null && this.getParentNode().isInsertable() || this.orderingDelegate != null && this.orderingDelegate.isInsertable();
   }

   @Override
   public boolean isSystem() {
      return this.getParentNode() != null && this.getParentNode().isSystem() || this.orderingDelegate != null && this.orderingDelegate.isSystem();
   }

   @Override
   public void setListener(NodeStore store) {
      if (this.orderingDelegate != null) {
         this.orderingDelegate.setListener(store);
      }

   }

   @Override
   public String getQualifiedName() {
      return null;
   }

   @Override
   public String getLabel() {
      return null;
   }

   @Override
   public int getPosition() {
      return Integer.MAX_VALUE;
   }

   @Override
   public int getSize() {
      return Integer.MAX_VALUE;
   }

   void moveToFront(ChildNode node) {
      if (this.orderingDelegate == null) {
         return;
      }

      for(int i = 0; i < this.orderingDelegate.size(); ++i) {
         ExprNode expr = this.orderingDelegate.get(i);

         // Walks up from node through its ancestors, stopping before the top node that has no
         // parent. The first delegate entry equal to node or to one of those ancestors is moved to
         // index 0, and the search ends.
         for(ParentNode ancestor = node; ancestor.getParentNode() != null; ancestor = ancestor.getParentNode()) {
            if (expr == ancestor) {
               ExprNode moved = this.orderingDelegate.get(i);
               this.orderingDelegate.remove(i);
               this.orderingDelegate.add(0, moved);
               return;
            }
         }
      }

   }

   @Override
   public ParentNode[] getChildArray() {
      return this.orderingDelegate.getChildArray();
   }

   public void removeOrderKey(ChildNode node) {
      // Nothing happens without order keys, a key map, or an entry for node.
      if (this.hasOrderKeys() && this.keyMap != null) {
         if (!this.keyMap.containsKey(node)) {
            return;
         } else {
            SelectItem key = this.keyMap.get(node);
            this.orderingDelegate.remove(node);
            this.orderKeys.remove(key);
            // An emptied key list goes back to null so that hasOrderKeys turns false.
            if (this.orderKeys.size() == 0) {
               this.orderKeys = null;
            }

            this.removeChild(key);
         }
      }
   }

   public void setKeyMap(Hashtable<ParentNode, SelectItem> keyMap) {
      this.keyMap = keyMap;
   }
}
