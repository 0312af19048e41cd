/*
 * Accepts every subdirectory and accepts any other entry only if its lowercased name ends with one
 * of the given suffixes; a null or empty suffix array accepts every entry.
 */
package app.filepicker;

import java.io.File;
import java.io.FilenameFilter;

public class ExtensionFilter implements FilenameFilter
{
  public String[] extensions;

  public ExtensionFilter(String[] exts)
  {
    extensions = exts;
  }

  @Override
  public boolean accept(File dir, String name)
  {
    boolean retval = false;
    boolean dirCheck = new File(dir, name).isDirectory();

    if (dirCheck)
      retval = true;
    else
    {
      if (extensions != null && extensions.length > 0)
      {
        // Only the name is lowercased, so an uppercase suffix such as ".PDF" never matches.
        String actualPath = name.toLowerCase();
        for (int i = 0; i < extensions.length; i++)
        {
          if (actualPath.endsWith(extensions[i]))
          {
            retval = true;
            break;
          }
        }
      }
      else
        retval = true;
    }

    return retval;
  }
}
