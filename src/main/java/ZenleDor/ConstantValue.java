package ZenleDor;

/**
 * This class represents a constant value
 *
 *
 */
class ConstantValue extends ValueBase
{
  /**
   * The field is package-visible; getOrdinal returns the same value.
   */
  int ordinal;
  private String value;

  /**
   * Creates a new instance of <code>ConstantValue</code>
   */
  public ConstantValue(int ordinal, String value, int length)
  {
    super(length);
    this.ordinal = ordinal;
    this.value = value;
  }

  /**
   * Formats the input data
   *
   * @param inData input data
   * @return the formatted data
   * @throws EvaluationException
   *
   */
  @Override
  protected Object evaluate(String[] inData) throws EvaluationException
  {
    // The input data is ignored; the stored value is returned unchanged, even when it is null.
    return value;
  }

  /**
   * Gets the ordinal
   *
   * @return ordinal
   */
  @Override
  public int getOrdinal()
  {
    return ordinal;
  }
}
