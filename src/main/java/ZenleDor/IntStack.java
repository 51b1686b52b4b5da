/*
 * A growable stack of ints in an array that starts with room for 16 and doubles when it fills. pop
 * and peek on an empty stack index out of range, so callers check depth first.
 */
package ZenleDor;

class IntStack {

	
	/**
	 * Fields
	 */
	
	private int[] values;
	private int capacity;
	private int size;
	
	
	/**
	 * Constructors
	 */
	
	public IntStack() {
	    this.values = new int[16];
	    this.capacity = 16;
		this.size = 0;
	}
	
	
	/**
	 * Public Methods
	 */


	public void clear() {
		// Only resets the count; old values remain in the array until later pushes overwrite them.
		this.size = 0;
	}
	

	public void push(int item) {
	    this.values[this.size++] = item;
	    // Grows as soon as the last slot is filled, so the next push always has room; the 16th
	    // push grows the array to 32.
	    if (this.size == this.capacity) {
			this.capacity *= 2;
			int[] buf = new int[this.capacity];
			System.arraycopy(this.values, 0, buf, 0, this.size);
			this.values = buf;
	    }
	}	

	
	
	public int pop() {
		return this.values[--this.size];
	}	
	
	
	
	public int peek() {
	    return this.values[this.size - 1];
	}

	
	
	public int depth() {
		return this.size;
	}
	

	
	
}
