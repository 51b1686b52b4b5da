/*
 * Keeps one MergeableValue per ColumnKey. merge stores the first value for a key and afterwards
 * folds each incoming value into the stored one through combineLeft. resolve reads a key's value,
 * finalizes it for a propagation mode and binds it to a row.
 */
package ZenleDor;

import java.util.HashMap;

public class MergeValueMap extends HashMap<ColumnKey, MergeableValue> {
	
	public static MergeableValue combineLeft(MergeableValue left, MergeableValue right, 
			PropagationMode propagationMode, MergeContext ctx) throws Exception {
		MergeableValue combined = null;
		// With left null, right merges with null, so any non-null operand does the work; both null
		// gives null.
		if (left != null) {
			combined = left.mergeLeft(right, propagationMode, ctx);
		} else if (right != null) {
			combined = right.mergeLeft(left, propagationMode, ctx);
		}
		return combined;
	}

	public static MergeableValue combineRight(MergeableValue left, MergeableValue right, 
			PropagationMode propagationMode, MergeContext ctx) throws Exception {
		MergeableValue combined = null;
		if (left != null) {
			combined = left.mergeRight(right, propagationMode, ctx);
		} else if (right != null) {
			combined = right.mergeRight(left, propagationMode, ctx);
		}
		return combined;
	}

	public void merge(ColumnKey key, MergeableValue other, MergeContext ctx) throws Exception {
		if (other == null) {
			return;
		}
		MergeableValue self = this.containsKey(key) ? this.get(key) : null;
		if (self == null) {
			this.put(key, other);
		} else {
			// A null result keeps the existing value rather than clearing the key.
			MergeableValue result = combineLeft(self, other, PropagationMode.ValuePropagation, ctx);
			if (result != null) {
				this.put(key, result);
			}
		}
	}

	public MergeableValue resolve(ColumnKey key, int rowId, PropagationMode propagationMode, MergeContext ctx) throws Exception {
		MergeableValue resolved = null;
		MergeableValue mergeValue = this.containsKey(key) ? this.get(key) : null;
		resolved = (mergeValue == null) ? null : mergeValue.mergeLeft(null, propagationMode, ctx);
		if (resolved != null) {
			resolved = resolved.applyMode(propagationMode);
		}
		// A negative rowId, such as -1, returns the value unbound.
		if (resolved != null && rowId >= 0) {
			resolved.bind(key, rowId);
		}
		return resolved;
	}
}
