/*
 * Orders files for the picker so that directories always come before files. Two directories or two
 * files are ordered by the chosen SortOrder. Size and Type apply only when both entries are files
 * and otherwise compare case-insensitive names. Type also falls back to the name when the
 * extensions are equal.
 */
package app.filepicker;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File>
{
  public enum SortOrder
  {
    Name, LastModified, Size, Type
  }

  public SortOrder sortOrder;

  public FileComparator(SortOrder so)
  {
    sortOrder = so;
  }

  @Override
  public int compare(File file1, File file2)
  {
    int retValue = 0;
    if (file1 == file2)
    {
      retValue = 0;
    }
    else
    {
      if (file1.isDirectory() && file2.isFile())
      {
        // Directories go first
        retValue = -1;
      }
      else if (file1.isFile() && file2.isDirectory())
      {
        // Files go after directories
        retValue = 1;
      }
      else
      {
        switch (sortOrder)
        {
          case Name:
            retValue = file1.getName().compareToIgnoreCase(file2.getName());
            break;
          case LastModified:
            // Boxing to Long avoids the overflow a subtraction of two long timestamps could cause;
            // older entries sort first, and equal times compare as 0 with no name tie-break.
            retValue = ((Long) file1.lastModified()).compareTo(file2.lastModified());
            break;
          case Size:
            // Directories have no meaningful length here, so unless both entries are files the
            // name decides.
            if (file1.isFile() && file2.isFile())
            {
              retValue = ((Long) file1.length()).compareTo(file2.length());
              break;
            }
            retValue = file1.getName().compareToIgnoreCase(file2.getName());
            break;
          case Type:
            if (file1.isFile() && file2.isFile())
            {
              // The extension is the text after the last dot, lowercased; a name without a dot
              // gives lastIndexOf -1, so "README" compares as "readme" while "a.TXT" gives "txt".
              String ext1 = file1.getName().substring(file1.getName().lastIndexOf(".") + 1).toLowerCase();
              String ext2 = file2.getName().substring(file2.getName().lastIndexOf(".") + 1).toLowerCase();
              retValue = ext1.compareTo(ext2);
              // Equal extensions fall through to the name comparison below as a tie-breaker.
              if (retValue != 0)
              {
                break;
              }
            }
            retValue = file1.getName().compareToIgnoreCase(file2.getName());
            break;
          default:
            retValue = file1.getName().compareToIgnoreCase(file2.getName());
            break;
        }
      }
    }
    return retValue;
  }
}
