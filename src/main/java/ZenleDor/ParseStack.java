/*
 * Keeps a stack of element names, each level with a position counter and an occurrence count, plus
 * a separate marker value, and builds a slash path from the levels in use. Three parallel arrays
 * indexed by depth hold the levels and grow together.
 */
package ZenleDor;

class ParseStack
{
  private String[] names;
  private int[] positions;
  private int[] occurrences;
  private int capacity;
  private int depth;
  private int marker;

  public ParseStack()
  {
    this.capacity = 16;

    this.names = new String[this.capacity];
    this.positions = new int[this.capacity];
    this.occurrences = new int[this.capacity];

    this.depth = 0;

    this.marker = 0;
  }

  public void push(String name)
  {
    // When full, all three arrays double together, e.g. from 16 to 32 slots, copying only the
    // entries in use.
    if (this.depth == this.capacity)
    {
      this.capacity *= 2;

      String[] tmpNames = new String[this.capacity];
      System.arraycopy(this.names, 0, tmpNames, 0, this.depth);
      this.names = tmpNames;

      int[] tmpPositions = new int[this.capacity];
      System.arraycopy(this.positions, 0, tmpPositions, 0, this.depth);
      this.positions = tmpPositions;

      int[] tmpOccurrences = new int[this.capacity];
      System.arraycopy(this.occurrences, 0, tmpOccurrences, 0, this.depth);
      this.occurrences = tmpOccurrences;
    }

    // The count at a level outlives pops of that level, so siblings at the same depth count up:
    // two unnamed children pushed in turn get 1 and then 2.
    this.occurrences[this.depth] += 1;
    this.names[this.depth] = name;
    this.positions[this.depth] = 0;

    this.depth += 1;
  }

  public void pop()
  {
    // Popping clears the count one slot above the popped entry, so that entry's children count
    // from one again next time; the bound check keeps the index inside the arrays.
    if (this.depth < this.capacity)
    {
      this.occurrences[this.depth] = 0;
    }

    this.depth -= 1;
  }

  public void setMarker(int marker)
  {
    this.marker = marker;
  }

  public int getMarker()
  {
    return this.marker;
  }

  public String getName(int depth)
  {
    return this.names[depth];
  }

  public String currentName()
  {
    // Needs at least one pushed entry, since at depth 0 the index is -1.
    return this.names[(this.depth - 1)];
  }

  public void setPosition(int position)
  {
    this.positions[(this.depth - 1)] = position;
  }

  public void incrementPosition()
  {
    this.positions[this.depth - 1] += 1;
  }

  public int getPosition(int depth) {
    return this.positions[depth];
  }

  public int depth() {
    return this.depth;
  }

  public String path() {
    String path = "";

    for (int i = 0; i < this.depth; i++) {
      // An empty name shows as its occurrence count in brackets, e.g. /a/[2] for the second
      // unnamed child under a.
      if (this.names[i].length() > 0)
        path = path + "/" + this.names[i];
      else {
        path = path + "/[" + this.occurrences[i] + "]";
      }
    }

    return path;
  }
}
