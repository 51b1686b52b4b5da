/*
 * Forwards error notifications to the target when it is an ErrorListener. For any other target,
 * listener stays null and notifyError does nothing.
 */
package ZenleDor;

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
    public void notifyError(int code, String message)
    {
        if (listener != null)
        {
            listener.onError(code, message);
        }
    }

    private ErrorListener listener;
}
