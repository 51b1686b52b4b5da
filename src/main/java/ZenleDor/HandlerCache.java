/*
 * Holds one request handler and a table of entries keyed by protocol name; removal does nothing
 * for an empty name or an absent table.
 */
package ZenleDor;

import java.util.Hashtable;

class HandlerCache
{
  private RequestHandler handler;
  private Hashtable entries;
  
  public void setHandler(RequestHandler p_handler)
  {
    this.handler = p_handler;
  }
  
  public RequestHandler getHandler()
  {
    return this.handler;
  }
  
  public void removeEntry(String p_protocol)
  {
    if ((StringUtils.isEmpty(p_protocol)) || (this.entries == null)) {
      return ;
    }
    this.entries.remove(p_protocol);
  }
}
