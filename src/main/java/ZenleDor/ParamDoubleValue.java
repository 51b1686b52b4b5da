/*
 * Resolves a parameter to a Double or a string. Text of the form @pN selects entry N (counted from
 * 1) of the supplied values; any other text is converted itself.
 */
package ZenleDor;

class ParamDoubleValue
  extends ParamValueBase
{
  private String text;
  int position;
  
  public ParamDoubleValue(int p_pos, String p_text, int p_type)
  {
    super(p_type);
    this.position = p_pos;
    this.text = p_text;
  }
  
  @Override
  protected Object resolve(String[] p_qs)
    throws ParamException
  {
    try
    {
      if (this.text.startsWith("@p"))
      {
        // "@p3" gives offset 2. A non-numeric suffix gives -2, which fails the offset check, as
        // does an offset past the array, so the literal text is used.
        int offset = StringUtils.toInt(this.text.substring(2), -1) - 1;
        if ((p_qs != null) && (p_qs.length > offset) && (offset > -1)) 
        {
          String cur_val = p_qs[offset];
          try
          {
            // Only non-empty, unquoted values of a non-text parameter are parsed. Other values, or
            // a parse that throws, return the value with one pair of outer quotes removed, e.g.
            // 'abc' becomes abc.
            if ((!StringUtils.isEmpty(cur_val)) && (!isText()) && (!isQuoted(cur_val))) {
              return StringUtils.parseDouble(cur_val, 0.0D);//return double
            }
          }
          catch (Throwable t) {}
          return unquote(cur_val);
        }
      }
      if (isText()) {
        return this.text;
      }
      return StringUtils.toDouble(this.text, 0.0D);
    }
    catch (Throwable t)
    {
      // Every failure is wrapped with this parameter's position.
      throw new ParamException(this.position, "Unable to convert the value [" + this.text + "] to a double.", t);
    }
  }
  
  @Override
  public int getPosition()
  {
    return this.position;
  }
  
  private static boolean isQuoted(String p_data)
  {
    // The same quote character must open and close, and the length must be at least 2, so a lone '
    // is not quoted.
    return (!StringUtils.isEmpty(p_data)) && (((p_data.startsWith("'")) && (p_data.endsWith("'")) && (p_data.length() >= 2)) || ((p_data.startsWith("\"")) && (p_data.endsWith("\"")) && (p_data.length() >= 2)));
  }
  
  private static String unquote(String p_text)
  {
    return isQuoted(p_text) ? p_text.substring(1, p_text.length() - 1) : p_text;
  }
}
