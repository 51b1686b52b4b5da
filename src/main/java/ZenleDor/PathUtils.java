package ZenleDor;

import java.io.File;

class PathUtils {
  public static String getTempDirectory() {
    return System.getProperty("java.io.tmpdir");
  }

  /* PUBLIC:joinPath(Base, Relative)
   * returns the result of joining the
   * base and relative path*/
  public static String joinPath(String sBase, String sRel) {
    // A null or empty base yields the relative path unchanged, so the result can still be null.
    if (sBase == null || sBase.length() == 0)
      return sRel;

    if (sRel == null || sRel.length() == 0)
      return sBase;

    // A rooted relative path replaces the base entirely, with its separators left unconverted.
    if (sRel.startsWith("\\") || sRel.startsWith("/"))
      return sRel;

    String sBase1, sRel1, fsep;

    //Normalize path
    sBase1 = sBase.replaceAll("\\\\", "/");
    sRel1 = sRel.replaceAll("\\\\", "/");

    //join the path;
    String sJoined = sBase1;
    if (!sJoined.endsWith("/"))
      sJoined += "/";

    sJoined += sRel1;

    //escape backslashes so the separator can be used as a regex replacement
    fsep = File.separator;
    fsep = fsep.replaceAll("\\\\", "\\\\\\\\");

    // Every slash, including those from the base, becomes the platform separator, e.g. "a\b" + "c"
    // gives "a/b/c" on Unix.
    sJoined = sJoined.replaceAll("/", fsep);

    return sJoined;
  }

  /* PUBLIC:split(Path, Folder, File, AtFirst)
   * AtFirst: drops a leading "/" and splits at the next one ("/b/k/x" gives "b" and "k/x");
   * else splits at the last "/" ("/a/b" gives "/a" and "b", "/a" gives "" and "a") */
  public static void split(String path, TextBuffer folder, TextBuffer file, boolean atFirst) {
    if (atFirst && path.startsWith("/"))
      path = path.substring(1);
    int i = atFirst ? path.indexOf('/') : path.lastIndexOf('/');
    folder.set(i < 0 ? (atFirst ? path : "") : path.substring(0, i));
    file.set(i < 0 ? (atFirst ? "" : path) : path.substring(i + 1));
  }
}
