package ZenleDor;

/**
 * This class represents an Indexed name
 *
 *
 */
class IndexedName
{
  /**
   * Neither field is checked, so the name may be null.
   */
  private int index;
  private String name;

  /**
   * Creates a new instance of <code>IndexedName</code>
   */
  public IndexedName(int index, String name)
  {
    this.index = index;
    this.name = name;
  }

  /**
   * Gets the index
   *
   * @return index
   */
  public int getIndex()
  {
    return index;
  }

  /**
   * Gets the name
   *
   * @return name
   */
  public String getName()
  {
    return name;
  }
}
