/*
 * Pairs a path name with its last-modified time for cache_path_list rows.
 */
package app.filepicker;

public class PathEntry
{
  public String name;
  public long lastModified;

  public PathEntry(String pName, long pLastModified)
  {
    name = pName;
    lastModified = pLastModified;
  }
}
