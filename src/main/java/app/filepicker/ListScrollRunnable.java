/*
 * Restores a scroll position in the FileScanTask's dialog list. args[1] holds the item index and
 * args[2] the pixel offset from the list's top, both parsed from strings.
 */
package app.filepicker;

import app.filepicker.FilePickerDialog.FileScanTask;

public class ListScrollRunnable implements Runnable
{

  public final java.lang.String[] args;
  public final FileScanTask task;

  public ListScrollRunnable(final FileScanTask task, final java.lang.String[] args)
  {
    this.task = task;
    this.args = args;
  }

  @Override
  public void run()
  {
    Integer index = Integer.parseInt(args[1]);
    Integer top = Integer.parseInt(args[2]);
    task.outer.fileListView.setSelectionFromTop(index, top);
  }
}
