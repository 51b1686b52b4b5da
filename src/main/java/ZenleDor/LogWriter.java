/*
 * Buffers log lines in a shared Vector and drains them on a daemon worker thread. logWithArgs
 * formats each message (arguments, prefix, and timestamp with level), passes it to an optional
 * listener, and then queues it unless the type skips queuing or the queue is full. The first
 * append creates one writer, whose kind follows the type code, and starts a thread for it. Later
 * appends restart that thread if it has died, and notifyAll wakes the worker waiting on the queue.
 * retain and release keep a caller-managed reference count, and flush and waitForWorker let
 * callers stop the writer or wait for its thread.
 */
package ZenleDor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * INTERNAL CLASS - Logger implementation for driver
 **/
class LogWriter
{
    public LogWriter(String name, String path, int type)
    {
        this.messages = new Vector<>();
        this.name = name;
        this.path = path;
        filters = new String[0];
        interval = 0;
        refCount = 0;
        writer = null;
        workerThread = null;
        this.type = type;
    }
    
    /**
     * Returns the count after the change. The caller decides what a count of zero means.
     */
    public int retain()
    {
        refCount++;
        return refCount;
    }
    
    public int release()
    {
        refCount--;
        return refCount;
    }
    
    public void setInterval(long interval)
    {
        this.interval = interval;
    }
    
    public void setThreshold(int threshold)
    {
        this.threshold = threshold;
    }
    
    public void setLocation(String location)
    {
        this.location = location;
    }
    
    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }
    
    public void setListener(LogListener listener)
    {
        this.listener = listener;
    }
    
    public void setFormatter(LogFormatter formatter)
    {
        this.formatter = formatter;
    }
    
    public String getName()
    {
        return name;
    }
    
    /**
     * Splits on ';'. An empty or null-equivalent string resets the filters to an empty array.
     */
    public void setFilters(String s)
    {
        if (!StringUtils.isEmpty(s))
        {
            filters = StringUtils.split(s, ';');
            return;
        }
        filters = new String[0];
    }
    
    public boolean hasPath()
    {
        if (StringUtils.isEmpty(path))
        {
            return false;
        }
        return true;
    }
    
    /**
     * Spins without sleeping until the worker thread ends. It returns at once if no worker was
     * ever started.
     */
    public void waitForWorker()
    {
        if (workerThread != null)
        {
            while (workerThread.isAlive())
            {
            }
        }
    }
    
    public void log(int level, String message)
    {
        logWithArgs(level, message, null, true);
    }
    
    public void logWithArgs(int level, String text, String args[], boolean withTimestamp)
    {
        // A null text is silently ignored, and arguments are applied only when at least one is
        // given.
        if (text == null)
        {
            return;
        }
        String message = text;
        if (args != null && args.length > 0)
        {
            message = StringUtils.format(text, args);
        }
        StringBuilder stringbuilder = new StringBuilder();
        if (!StringUtils.isEmpty(prefix))
        {
            stringbuilder.append(prefix);
        }
        // The timestamp and level columns are added only when requested, no listener is set, and
        // the type is not 4.
        if (withTimestamp && null == listener && type != 4)
        {
            String timestamp;
            // one formatter serves every LogWriter, and SimpleDateFormat is not thread-safe
            synchronized (timestampFormat)
            {
                timestamp = timestampFormat.format(new Date());
            }
            // leading line breaks and tabs stay in front of the timestamp
            int k;
            // Leading line breaks and tabs are copied before the timestamp. For example,
            // "\n\tStart" at level 2 becomes "\n\t" + timestamp + "\t2\tStart".
            for (k = 0; k < message.length(); k++)
            {
                char c = message.charAt(k);
                if (c != '\r' && c != '\n' && c != '\t')
                {
                    break;
                }
                stringbuilder.append(c);
            }
            stringbuilder.append(timestamp).append("\t").append(level).append("\t").append(message.substring(k));
        }
        else
        {
            stringbuilder.append(message);
        }
        if (listener != null)
        {
            // The listener gets the fully formatted line even when the message is later dropped or
            // not queued.
            listener.write(stringbuilder.toString(), level);
        }
        // Type 3 ends here, so nothing is queued and no worker is started.
        if (type == 3)
        {
            return;
        }
        // Once 25000 lines are waiting, each new message is only counted, not stored.
        if (messages.size() >= 25000)
        {
            dropped++;
            return;
        }
        // When there is room again, a notice with the dropped count is queued before the current
        // message. The counter is zeroed before the nested log call so that this call does not
        // report the same count twice.
        if (dropped > 0L)
        {
            String notice = "Dropped " + dropped + " messages due to exceeding the maximum log messages size.";
            dropped = 0L;
            
            log(level, notice);
        }
        appendMessage(level, stringbuilder.toString());
    }
    
    public void flush()
    {
        if (writer != null)
        {
            // Stopping the writer while holding the queue's lock keeps appendMessage from adding
            // or notifying during the stop.
            synchronized (messages)
            {
                writer.stop();
            }
        }
    }
    
    private void appendMessage(int level, String message)
    {
        // Adding, starting the worker and notifying all happen under the queue's monitor, which
        // notifyAll requires; otherwise it throws IllegalMonitorStateException.
        synchronized (messages)
        {
            messages.add(new IndexedName(level, message));
            startWorker();
            notifyWaiters(messages);
        }
    }
    
    private void startWorker()
    {
        // The writer is built once, from the type: 2 delimited, 4 console, 5 formatted with the
        // current formatter, and any other type rolling with the interval and threshold. Values
        // set after this point do not reach an existing writer.
        if (writer == null)
        {
            if (type == 2)
            {
                writer = new DelimitedLogWorker(location, path, messages);
            }
            else if (type == 4)
            {
                writer = new ConsoleLogWorker(location, path, messages);
            }
            else if (type == 5)
            {
                writer = new FormattedLogWorker(location, path, messages, formatter);
            }
            else
            {
                writer = new RollingLogWorker(location, path, interval, threshold, messages);
            }
        }
        // A dead thread is replaced by a new thread over the same writer. Being a daemon, the
        // thread does not keep the JVM running.
        if (workerThread == null || !workerThread.isAlive())
        {
            workerThread = new Thread(writer);
            workerThread.setDaemon(true);
            workerThread.start();
        }
    }
    
    private static void notifyWaiters(Object obj)
    {
        obj.notifyAll();
    }
    
    /**
     * Pattern with milliseconds and a numeric zone offset, shared by every instance.
     */
    private static final SimpleDateFormat timestampFormat = 
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    
    private Vector messages;
    private String name;
    private String path;
    private String filters[];
    private int refCount;
    private long dropped = 0;
    private long interval;
    private int threshold;
    private AbstractBatchWorker writer;
    private Thread workerThread;
    private LogFormatter formatter;
    private String prefix;
    private int type;
    private String location;
    private LogListener listener;
}
