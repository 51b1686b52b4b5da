package ZenleDor;

/**
 * Processes the &lt;break&gt; tag. It raises a BreakException.
 */
public class BreakTag implements TagProcessor
{

  /**
   * Any of these element names is treated as a break tag.
   */
  static final NameSet BREAK_NAMES = new NameSet("break", "rsb:break", "api:break", "arc:break");
  private String elementName = null;
  private ElementNode node;

  public BreakTag(ElementNode node) throws TagException
  {
    this.node = node;
    this.elementName = BREAK_NAMES.match(node);
    // Any attribute is an error; a missing or empty attribute map is accepted.
    if((node.attributes != null) && (node.attributes.size() != 0))
    {
      throw new TagException(getElementName(), getElementName() + " should not have any attributes.", this.node);
    }
  }

  /**
   * Process the <break> tag
   *
   * @param tagContext the template processing context
   * @throws MarketoException on processing error
   */
  @Override
  public void process(TagContext tagContext) throws MarketoException
  {
    // Setting the position and pushing this tag attribute the BreakException to it. Because
    // process always throws, the pop in finally keeps the tag stack balanced.
    tagContext.setPosition(node.startPosition);
    tagContext.push(this);
    try
    {
      throw new BreakException(node);
    }
    finally
    {
      tagContext.pop(this);
    }
  }

  public String getElementName()
  {
    return this.elementName;
  }

}
