/*
 * Carries one picker grid entry: the file with its display label and name, icon resource,
 * thumbnail eligibility, selection state and FileType. toString always returns an empty string.
 */
package app.filepicker;

import app.filepicker.FileHashUtil.FileType;

import java.io.File;

public class FileItem
{
  public String label;
  public String name;
  public int iconRes;
  public boolean thumbnailable;
  public boolean selected;
  public FileType type;
  public File file;

  public FileItem(File f, String lbl, String nme, FileType tp, int ico, boolean thm, boolean selctd)
  {
    file = f;
    label = lbl;
    name = nme;
    type = tp;
    iconRes = ico;
    thumbnailable = thm;
    selected = selctd;
  }

  @Override
  public String toString()
  {
    return "";
  }

}
