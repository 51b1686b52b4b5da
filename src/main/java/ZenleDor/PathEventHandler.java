/*
 * Turns directory-listing callbacks into entries on the inherited sink, and is enabled only while
 * a state is set and not finished. File and directory-path callbacks skip ignored states and paths
 * the root-based filter excludes. Each such path loses one trailing slash, which marks a
 * directory, and then the filter prefix. Directory-entry callbacks pass the path through
 * unchanged, and symlinks are dropped.
 */
package ZenleDor;

class PathEventHandler
  extends AbstractPathEventHandler
  implements PathVisitor
{
  private PathState state;
  
  public PathEventHandler(SessionContext p_ctx)
  {
    super(p_ctx);
  }
  
  public void setState(PathState p_state)
  {
    this.state = p_state;
  }
  
  @Override
  protected boolean isEnabled()
  {
    return (this.state != null) && (!this.state.isFinished());
  }
  
  @Override
  public void onFileEntry(String p_fullPath, String p_name, int p_type, String p_modify, long p_size, String p_unique, String p_perm, String p_remoteGroup, String p_remoteUser, boolean p_isByRef, boolean p_isWritable, int p_links)
  {
    // setState must run before file and path callbacks, because they read the state directly.
    if ((this.sink == null) || (this.state.ignored)) {
      return;
    }
    PathFilter filter = new PathFilter();
    filter.setRoot(this.state.getRoot());
    if (filter.isExcluded(p_fullPath)) {
      return;
    }
    // Example: "/root/sub/" with a filter prefix of "/root/" becomes "/root/sub" and then "sub",
    // recorded as a directory.
    boolean isDir = p_fullPath.endsWith("/");
    if (isDir) {
      p_fullPath = p_fullPath.substring(0, p_fullPath.length() - 1);
    }
    if ((filter.getPrefixLength() > 0) && (p_fullPath.startsWith(filter.getPrefix()))) {
      p_fullPath = p_fullPath.substring(filter.getPrefixLength());
    }
    // The remote group travels in the fourth argument, and the size is kept only for file entries.
    this.sink.addEntry(p_fullPath, isDir, p_size, p_remoteGroup, "");
  }
  
  @Override
  public void onDirectoryEntry(String p_fullPath, String p_name, String p_modifyTime, boolean p_isReadable, int p_maxReadAttempt)
  {
    if (this.sink == null) {
      return;
    }
    // Always recorded as a directory of size 0, with the entry name in the fourth argument and no
    // filtering or trimming.
    this.sink.addEntry(p_fullPath, true, 0L, p_name, "");
  }
  
  @Override
  public void onSymlink(String p_linkPath, String p_name, String p_modifyTime, String p_data, String p_mode) {}
  
  @Override
  public void onDirectoryPath(String p_fullPath)
  {
    if ((this.sink == null) || (this.state.ignored)) {
      return;
    }
    PathFilter filter = new PathFilter();
    filter.setRoot(this.state.getRoot());
    if (filter.isExcluded(p_fullPath)) {
      return;
    }
    boolean hasTrailingDelim = p_fullPath.endsWith("/");
    if (hasTrailingDelim) {
      p_fullPath = p_fullPath.substring(0, p_fullPath.length() - 1);
    }
    if ((filter.getPrefixLength() > 0) && (p_fullPath.startsWith(filter.getPrefix()))) {
      p_fullPath = p_fullPath.substring(filter.getPrefixLength());
    }
    // The directory flag here comes only from the trailing slash that was stripped.
    this.sink.addEntry(p_fullPath, hasTrailingDelim, 0L, "", "");
  }
}
