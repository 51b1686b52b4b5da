package ZenleDor;

import java.util.List;

/*
 * An interface to be used by classes that hold items
 **/
public interface ItemHolder {
	/**
	 * The setter takes a single ParamNode, while getItems returns a list of them.
	 */
	void setItems(ParamNode items);

	List<ParamNode> getItems();
}
