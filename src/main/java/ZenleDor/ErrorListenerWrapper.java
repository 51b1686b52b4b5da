package ZenleDor;

/**
 * Forwards errors to the target only when it is an ErrorListener; otherwise notifyError does
 * nothing.
 */
class ErrorListenerWrapper extends ErrorListenerBase
{
    public ErrorListenerWrapper(Object target, Object owner)
    {
        super(target, owner);
        if (target instanceof ErrorListener)
        {
            listener = (ErrorListener)target;
        }
    }
    
    @Override
    public void notifyError(int i, String s)
    {
        if (listener != null)
        {
            listener.onError(i, s);
        }
    }

    private ErrorListener listener;
}
