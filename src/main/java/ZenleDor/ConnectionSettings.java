/*
 * Holds per-connection tuning values (retry count, timeout, buffer size, level), an enabled flag
 * and three byte buffers, plus the optional ConnectionHandler behind them. The constructor passes
 * type to the base class, keeps the handler only when the source is a ConnectionHandler, applies
 * defaults, and then empties the buffers through resetBuffers. The AllowEmptyPassword option is
 * read or written through getOptionValue, which leaves every other option to the base class.
 */
package ZenleDor;

public class ConnectionSettings extends Constants
{
    /**
     * Any handlerSource that is not a ConnectionHandler, including null, leaves handler null.
     */
    public ConnectionSettings(Object handlerSource, Object type)
    {
        super(type);
        
        if (handlerSource instanceof ConnectionHandler)
        {
            handler = (ConnectionHandler)handlerSource;
        }
        
        retryCount = 0;
        // 10 * 1000 gives a default of 10000.
        timeout = 10 * 1000;
        bufferSize = 1024;
        level = 1;
        allowEmptyPassword = false;
        
        // Field initializers run after super(type) returns and before this body, so the buffers
        // already exist here; this call also leaves enabled false.
        resetBuffers();
    }
    
    public void setRetryCount(int c)
    {
        retryCount = c;
    }
    
    public void setLevel(int i)
    {
        level = i;
    }
    
    public void setTimeout(int t)
    {
        timeout = t;
    }
    
    public void setBufferSize(int s)
    {
        bufferSize = s;
    }
    
    public void writeRequest(byte[] data)
    {
        requestBuffer.append(data);
    }
    
    public void writeResponse(byte[] data)
    {
        responseBuffer.append(data);
    }
    
    public void setEnabled(boolean enable)
    {
        enabled = enable;
    }
    
    public boolean isAllowEmptyPassword()
    {
        return allowEmptyPassword;
    }
    
    public void setAllowEmptyPassword(boolean allow)
    {
        allowEmptyPassword = allow;
    }
    
    @Override
    protected String getOptionValue(OptionValue option) throws ProtocolException
    {
        // An empty option reads the flag back as the text "true" or "false"; a non-empty one sets
        // it through getBoolean and returns an empty string.
        if (option.matches("AllowEmptyPassword"))
        {
            if (option.isEmpty())
            {
                return "" + isAllowEmptyPassword();
            }
            setAllowEmptyPassword(option.getBoolean());
            return "";
        }
        return super.getOptionValue(option);
    }
    
    protected void resetBuffers() throws ProtocolException
    {
        requestBuffer.clear();
        responseBuffer.clear();
        auxBuffer.clear();
        enabled = false;
    }

    private ByteSink requestBuffer = new ByteSink();
    private ByteSink responseBuffer = new ByteSink();
    private ByteSink auxBuffer = new ByteSink();
    
    private int retryCount;
    private int timeout;
    private int bufferSize;
    private int level;
    private boolean enabled;
    protected ConnectionHandler handler = null;

    private boolean allowEmptyPassword;
}
