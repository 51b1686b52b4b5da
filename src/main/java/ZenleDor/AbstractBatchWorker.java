/*
 * Drains a shared queue of IndexedName records on its own thread and passes each record to the
 * subclass's processRecord, flagging the last record of every batch. open runs once before the
 * loop and close once after it, including after a failure, which is rethrown wrapped in
 * IllegalStateException. The loop ends after a stop request plus one more drain, or after about
 * two seconds with no records.
 */
package ZenleDor;

import java.util.Calendar;
import java.util.Vector;

abstract class AbstractBatchWorker implements Runnable {

   protected static Object LOCK;
   private String label;
   protected String path;
   private Vector queue;
   private boolean stopped;

   static {
      LOCK = new Object();
   }

   public AbstractBatchWorker(String label, String path, Vector queue) {
      this.label = label;
      this.path = path;
      this.queue = queue;
      this.stopped = false;
   }

   @Override
   public void run() {
      this.stopped = false;
      // An empty path ends the run at once, without open() or close().
      if(StringUtils.isNullOrEmpty(this.path)) {
         this.stopped = true;
      } else {
         try {
            this.open();
            // set once a stop was seen, so the queue is drained one more time before leaving
            boolean stopSeen = false;

            // This is the idle deadline. Each non-empty batch pushes it 2000 ms ahead, so the
            // worker returns only after two seconds in which every pass found the queue empty.
            long deadline = now() + 2000L;
            while(true) {
               if(this.stopped) {
                  stopSeen = true;
               }

               Vector batch;
               int size;
               synchronized(this.queue) {
                  // The batch is copied and the queue cleared under the queue monitor, so
                  // producers can keep adding while the batch is processed outside the lock.
                  batch = (Vector)this.queue.clone();
                  this.queue.clear();
                  size = batch.size();
               }

               if(now() > deadline && size == 0) {
                  return;
               }

               IndexedName item;
               for(int index = 0; index < size; ++index) {
                  item = (IndexedName)batch.get(index);
                  try {
                     this.processRecord(item.getIndex(), item.getName(), index == size - 1);
                  } catch (Exception e) {
                     // the records after it go back to the head of the queue for the next run
                     synchronized(this.queue) {
                        this.queue.addAll(0, batch.subList(index + 1, size));
                     }
                     throw e;
                  }
               }

               synchronized(this.queue) {
                  // Leaving requires stopSeen from an earlier check, so a stop that arrives
                  // mid-pass still gets one more drain.
                  if(this.stopped && stopSeen) {
                     break;
                  }

                  if(size == 0) {
                     // With nothing to do, the thread waits up to 100 ms on the queue monitor, and
                     // any interruption is swallowed.
                     waitQuietly(this.queue, 100);
                  } else {
                     deadline = now() + 2000L;
                  }
               }
            }

         } catch (Exception e) {
            throw new IllegalStateException(e);
         } finally {
            try {
               this.close();
               // stopped becomes true only if close succeeds; an exception from close is
               // discarded.
               this.stopped = true;
            } catch (Exception ignored) {
               ;
            }
         }

      }
   }

   public void stop() {
      this.stopped = true;
   }

   protected abstract void open() throws Exception;

   protected abstract void processRecord(int index, String name, boolean last) throws Exception;

   protected abstract void close() throws Exception;

   protected String getLabel() {
      return this.label;
   }

   private static void waitQuietly(Object lock, int timeout) {
      try {
         lock.wait(timeout);
      } catch (InterruptedException ignored) {
         ;
      }

   }

   private static long now() {
      return Calendar.getInstance().getTimeInMillis();
   }
}
