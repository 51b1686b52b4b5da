/*
 * Turns file events into entries on the callback unless the tracker is cancelled; errors and
 * progress are ignored.
 */
package ZenleDor;

/**
 * trackable listener which forwards events to listeners
 */
class TrackingListener extends ForwardingListener implements FileEventListener {
   private TransferTask tracker;

   public TrackingListener(EntryCallback callback) {
      super(callback);
   }

   public void setTracker(TransferTask tracker) {
      this.tracker = tracker;
   }

   @Override
   protected boolean isActive() {
      return this.tracker != null && !this.tracker.isFinished();
   }

   @Override
   public void onFileError(String name, String path, String parent, String message) {
   }

   @Override
   public void onFileSkipped(String name, String path, String parent, long size) {
      // setTracker must be called first whenever a callback is present. The skipped path is added
      // with true in the flag position and size 0.
      if(super.callback != null && !this.tracker.cancelled) {
         super.callback.addEntry(path, true, 0L, "", "");
      }

   }

   @Override
   public void onFileAdded(String name, String path, String parent, long size, String owner, long modified, long created, String kind, String details) {
      if(super.callback != null && !this.tracker.cancelled) {
         PathFilter filter = new PathFilter();
         filter.setBase(this.tracker.getBasePath());
         // A fresh filter is built for each call from the tracker's base path, and it drops
         // excluded paths.
         if(filter.isExcluded(path)) {
            return;
         }

         boolean folder = kind.equals("folder");
         // Folder paths lose a trailing slash, then the filter prefix is cut off; for example,
         // prefix docs/ turns docs/a/ into a.
         if(folder && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
         }

         if(filter.prefixLength() > 0 && path.startsWith(filter.getPrefix())) {
            path = path.substring(filter.prefixLength());
         }

         super.callback.addEntry(path, folder, size, this.tracker.formatTime(modified), "");
      }

   }

   @Override
   public void onProgress(int status, String path, long done, long total, String message) {
   }
}
