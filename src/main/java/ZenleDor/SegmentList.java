package ZenleDor;

/**
 * A LinkedDeque kept in order of each value's start offset (held in the node's tag).
 */
class SegmentList extends LinkedDeque {
	public Node add(long start, Object value) {
		Node node = getHead();
		while (node != null && (Long) node.tag <= start)
			node = node.next;
		Node added = (node == null) ? add(value) : insertBefore(node, value);
		added.tag = start;
		return added;
	}
}
