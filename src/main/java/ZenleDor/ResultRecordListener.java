/*
 * Reports each record to the inherited sink as its name, a success flag, size and message, and
 * counts as running only while a target is set and not closed.
 */
package ZenleDor;

class ResultRecordListener extends AbstractRecordListener
    implements RecordCallback
{
    private RecordTarget target;

    public ResultRecordListener(ListenerContext context)
    {
        super(context);
    }

    public void setTarget(RecordTarget recordtarget)
    {
        target = recordtarget;
    }

    @Override
    protected boolean isRunning()
    {
        if(target == null)
            return false;
        return !target.isClosed();
    }

    @Override
    public void onRecord(String group, String name, String path, int status, String message, long size, 
            int index, String detail, String extra, boolean done)
    {
        // Only status 1 counts as success; group, path, index and the other fields are not passed
        // on.
        if(sink != null)
            sink.accept(name, status == 1, size, message, "");
    }
}
