/*
 * A list of value containers that is itself a value container. Its default get(int) returns
 * itemAt, so reads through List use the indexed accessor.
 */
package ZenleDor;

import java.util.List;

interface ValueContainerList extends ValueContainer, List {
  int count();
  
  ValueContainer itemAt(int index);
  
  void addItem(ValueContainer item);
  
  int compareWith(ValueContainerList other, ContainerComparator comparator);
  
  void setReadOnly(boolean readOnly);
  
  @Override
  default Object get(int index) { return itemAt(index); }
}
